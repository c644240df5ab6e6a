/*
 * Handles sign-out, auth code issue and preview, multi-factor challenge responses and sign-in by
 * auth code, ID token or password, chosen by the action parameter. Each handler returns an
 * AuthResponse, serialised as one authenticate object in JSON or XML. A request's work runs in one
 * database transaction, committed after the response is written and aborted on an early error
 * return or exception. Handlers share state through the HTTP session, which holds the pending
 * challenge's member ID, and through the sign-in CodeManager, which issues, previews and consumes
 * auth codes.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.util.Authenticators;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Servlet handling sign-in, sign-out, auth code and multi-factor challenge actions.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class Authenticate extends HttpServlet {
  private static final long serialVersionUID = 20251208L;

  private static final String SERVICE_ID = "authenticate";

  // Each status is written as its lower-cased constant name in the "status" field, e.g.
  // ACTIVATION_REQUIRED becomes "activation_required".
  private enum AuthStatus {
      LOGOUT
    , FAILED
    , LOCKED
    , ACTIVATION_REQUIRED
    , MEMBER_DISABLED
    , SUCCESS
    , AUTH_CODE
    , PREVIEW
    , EXTERNAL_ONLY
    , CHALLENGE;

    public String id() {
      return name().toLowerCase();
    }
  }

  // GET and POST both go to process; the per-action method rules (GET only for preview, POST only
  // for login) are applied there.
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  // Dispatches on the action parameter inside one transaction; a handler only builds a response
  // object, and writing it and committing happen here after the handler returns.
  public void process(HttpServletRequest req, HttpServletResponse res) {

    // Time taken to process request
    final long start = System.currentTimeMillis();
    WebRequest wr = new WebRequest(req, res);
    String action = wr.getParameter("action");

    // Get database instance
    Database db = wr.getDatabase();
    // Without a database the method returns before any transaction, response body or access log is
    // produced.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Only add CORS header if the request comes from an approved origin
      String origin = req.getHeader("Origin");
      // The origin is echoed back together with credentials only when CORS accepts it; preview
      // requests never receive these headers.
      if (!"preview".equals(action) && origin != null && CORS.isAcceptableOrigin(origin, db)) {
        res.setHeader("Access-Control-Allow-Origin", HttpRequests.toSafeHeader(origin));
        res.setHeader("Access-Control-Allow-Credentials", "true");
      }

      AuthResponse response;
      if ("logout".equals(action)) {
        response = logout(db, wr);
      } else if ("code".equals(action)) {
        response = getAuthCode(db, wr);
      } else if ("preview".equals(action)) {
        // Preview answers GET only; the transaction is aborted before returning because nothing
        // was done in it.
        if (!"GET".equals(req.getMethod())) {
          wr.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                          "Only GET allowed");
          tr.abort();
          return;

        }
        // Will ensure that auth code is not cached
        res.setHeader("Cache-Control", "no-store");
        response = previewCode(db, wr);
      } else if ("challenge".equals(action)) {
        response = checkChallengeResponse(db, wr);
      } else if ("login".equals(action)) {
        // Sign-in of any kind requires POST, which keeps credentials and codes out of query
        // strings used by GET.
        if (!"POST".equals(req.getMethod())) {
          wr.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                          "Only POST allowed");
          tr.abort();
          return;
        }
        // Precedence is auth_code, then id_token, then password: a request carrying both auth_code
        // and id_token is handled by loginWithCode.
        String code = wr.getParameter("auth_code");
        if (code != null) {
          response = loginWithCode(db, wr);
        } else {
          String token = wr.getParameter("id_token");
          if (token != null) {
            response = loginWithToken(db, wr);
          } else {
            response = loginWithPassword(db, wr);
          }
        }
      } else {
        // A missing or unknown action is answered with 400 and, unlike the method errors above, is
        // logged as an access.
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action");
        tr.abort();
        WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
        return;
      }

      // The response is written before commit, so a failure while writing lands in the catch below
      // and the transaction is aborted.
      UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
      response.write(out);
      tr.commit();

      // Logout requests are not logged
      if (!"logout".equals(action)) {
        WebUtilities.logAccess(req, HttpServletResponse.SC_OK, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
      }

    } catch (StartTransactionException ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
      return;
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.PUBLIC);
      return;
    } finally {
        // Runs on every path, including the early returns above, so the database is closed exactly
        // once per request.
        db.close(); db = null;
    }
  }

  /**
   * Log out the current user
   *
   * @param db The database to use
   * @param wr The web request to process
   *
   * @throws DatabaseException Should any problem occur while interacting with the database.
   */
  private AuthResponse logout(Database db, WebRequest wr) throws DatabaseException {
    // Always answers LOGOUT; process skips the access log for this action.
    SecurityUtils.logout(db, wr.request(), wr.response());
    return new AuthResponse(AuthStatus.LOGOUT);
  }

  /**
   * Request an auth code for the given member
   *
   * @param db The database to use
   * @param wr The web request to process
   *
   * @throws DatabaseException Should any problem occur while interacting with the database.
   * @throws OAuthException If any OAuth problem.
   */
  private AuthResponse getAuthCode(Database db, WebRequest wr) throws DatabaseException, OAuthException {
    // Without an id_token no code is issued and the answer is FAILED.
    String token = wr.getParameter("id_token");
    if (token != null) {
      // Get client
      String clientId = wr.getParameter("client_id", "");
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      if (client == null) {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in with unregistered client");
        return new AuthResponse(AuthStatus.FAILED);
      }

      // A client with no registered redirect URI is matched with "", and the same conversion is
      // used when the code is previewed or consumed, so the values compared agree.
      String redirectUri = Objects.toString(client.getRedirectURI(), "");

      // Check token
      Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
      if (mem != null) {
        // Requested scopes are reduced to what the client allows before they are bound into the
        // code with the client ID, redirect URI and member ID.
        String scope = client.filterScopes(wr.getParameter("scope", ""));
        String authCode = CodeManager.signIn().issue(clientId, redirectUri, mem.getId(), scope);
        SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Issued auth code for client {} to member {}", clientId, mem.getUsername());
        return new AuthResponse(AuthStatus.AUTH_CODE, authCode);
      } else {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in unknown member");
        return new AuthResponse(AuthStatus.FAILED);
      }
    }
    return new AuthResponse(AuthStatus.FAILED);
  }

  /**
   * Verifies an auth code for the client without consuming it, returning the details
   * of the member the code was issued for.
   *
   * @param db The database to use
   * @param wr The web request to process
   *
   * @return  The response with the member details if the code is valid, a failure otherwise.
   *
   * @throws DatabaseException If a database problem occurs.
   */
  private AuthResponse previewCode(Database db, WebRequest wr) throws DatabaseException {
    // Every refusal here returns a plain FAILED with no log entry, so the caller cannot tell an
    // unknown client from a bad code.
    String clientId = wr.getParameter("client_id", "");
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    String redirectUri = Objects.toString(client.getRedirectURI(), "");
    AuthorizationCode code = CodeManager.signIn().getIfMatch(wr.getParameter("auth_code", ""), clientId, redirectUri);
    if (code == null) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    Member member = DatabaseQuery.getMemberById(db, code.getMemberId());
    // Applies the same identity-provider rule that loginWithCode applies before signing in, so a
    // code that could not be used to sign in is not previewed either.
    if (member == null || !SecurityUtils.getIdentityConfig().allowsIDTokenForEmail(member.getEmail())) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    AuthResponse refusal = checkMemberState(member);
    if (refusal != null) {
      return refusal;
    }

    // The application name is preferred, falling back to the client's registered name.
    String clientName = client.getAppName() != null ? client.getAppName() : client.getName();
    return new AuthResponse(member, clientName);
  }

  /**
   * Log in the user with a valid JWT token
   *
   * @param db The database to use
   * @param wr The web request to process
   */
  private AuthResponse loginWithToken(Database db, WebRequest wr) {
    String token = wr.getParameter("id_token");
    // process only calls this method after reading a non-null id_token.
    assert token != null : "ID token parameter cannot be null";
    Member mem = SecurityUtils.identifyMember(db, token, SecurityUtils.getRemoteIP(wr.request()));
    if (mem == null) {
      return new AuthResponse(AuthStatus.FAILED);
    }
    // The member is attached to the security log before the state checks, so refusals below are
    // logged against that member.
    SecurityLog.setupUser(mem);

    // Check it's acceptable for this member to sign in with ID token
    if (!SecurityUtils.getIdentityConfig().allowsIDTokenForEmail(mem.getEmail())) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in internal user with an identity provider");
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Check if activation required
    AuthResponse refusal = checkMemberState(mem);
    if (refusal != null) {
      return refusal;
    }
    // Unlike loginWithCode, this path signs in again even when the session already belongs to the
    // member.
    SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
    return new AuthResponse(AuthStatus.SUCCESS);
  }

  /**
   * Log in the user with an OAuth authorization code.
   *
   * <p>The request must come from a trusted origin, see {@link CodeLoginCSRF}.
   *
   * @param db The database to use
   * @param wr The web request to process
   *
   * @throws DatabaseException Should any problem occur while interacting with the database.
   */
  private AuthResponse loginWithCode(Database db, WebRequest wr) throws DatabaseException {

    // Refuse auth code sign-in from an untrusted origin.
    if (!CodeLoginCSRF.isTrusted(wr.request(), db)) {
      // Checked before the code is looked up, so a refused request does not consume the caller's
      // code.
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Refused code sign-in from untrusted origin");
      return new AuthResponse(AuthStatus.FAILED);
    }

    String code = wr.getParameter("auth_code");

    // Get client
    String clientId = wr.getParameter("client_id", "");
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in with unregistered client");
      return new AuthResponse(AuthStatus.FAILED);
    }

    String redirectUri = Objects.toString(client.getRedirectURI(), "");

    // Check valid auth code
    AuthorizationCode authorizationCode = CodeManager.signIn().consumeIfMatch(code, clientId, redirectUri, null);
    if (authorizationCode == null || authorizationCode.hasExpired()) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Supplied auth code has expired or is invalid");
      return new AuthResponse(AuthStatus.FAILED);
    }

    long memberId = authorizationCode.getMemberId();

    // Get member
    Member mem = DatabaseQuery.getMemberById(db, memberId);
    if (mem == null) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    SecurityLog.setupUser(mem);

    // Check it's acceptable for this member to sign in with ID token
    String email = mem.getEmail();
    IdentityConfig config = SecurityUtils.getIdentityConfig();
    if (!config.allowsIDTokenForEmail(email)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in internal user with an identity provider");
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Check if activation required
    AuthResponse refusal = checkMemberState(mem);
    if (refusal != null) {
      return refusal;
    }

    // Log in member if not already have a session
    HttpSession session = wr.request().getSession(false);
    // Signing in is skipped when the existing session already belongs to this member, e.g. a
    // repeated request with a fresh code for the same member keeps its session.
    if (session == null || !Objects.equals(SecurityUtils.getSessionMemberId(session), mem.getId())) {
      SecurityUtils.login(db, mem.getUsername(), wr.request(), true);
    }
    return new AuthResponse(AuthStatus.SUCCESS);
  }

  /**
   * Check login and password and create a session if ok
   *
   * @param db The database to use
   * @param wr The web request to process
   *
   * @throws DatabaseException Should any problem occur while interacting with the database.
   */
  private AuthResponse loginWithPassword(Database db, WebRequest wr) throws DatabaseException {
    // check the specified e-mail is safe to login with
    IdentityConfig config = SecurityUtils.getIdentityConfig();
    // The typed username is checked before the password, so an external-only address gets
    // EXTERNAL_ONLY without its password being verified.
    if (!config.allowsPasswordForEmail(wr.getParameter("login-username"))) {
      return new AuthResponse(AuthStatus.EXTERNAL_ONLY);
    }
    // Index 0 is the username and index 1 the password, with missing parameters read as ""; index
    // 0 is reused below to load the member and sign in.
    String[] credentials = new String[] {wr.getParameter("login-username", ""), wr.getParameter("login-password","")};
    try {
      boolean valid = SecurityUtils.checkPassword(db, credentials, SecurityUtils.getRemoteIP(wr.request()));
      if (!valid) return new AuthResponse(AuthStatus.FAILED);
    } catch (LockedAccountException ex) {
      // A locked account is reported as LOCKED whether or not the password was right.
      return new AuthResponse(AuthStatus.LOCKED);
    }

    // Get member
    Member member = DatabaseQuery.getMemberByUsername(db, credentials[0]);
    // checkPassword returned true, which this code takes to mean the username resolves to a
    // member.
    assert member != null;
    SecurityLog.setupUser(member);

    // Check password login is allowed
    AuthResponse refusal = checkPasswordSignInAllowed(member, config);
    if (refusal != null) {
      return refusal;
    }

    // Don't accept requests from a third-party site that merely borrows the browser's
    // ambient cookies (login CSRF)
    if (!CSRF.validateOriginReferer(wr.request(), db)) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Check if two-factor authentication is needed
    if (MFA.isEnabled()) {
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId());
      // Members with no verified authenticator sign in directly even when MFA is enabled.
      if (!authenticators.isEmpty()) {
        // Needs to verify with second factor
        ChallengeRequest challenge = MFA.challenge(db, member, wr.request(), authenticators);
        if (challenge.isSuccessful()) {
          // No session sign-in happens on this path; the member must complete the challenge
          // through checkChallengeResponse, which reads the remember choice with MFA.hasRememberMe
          // instead of the remember parameter.
          return new AuthResponse(AuthStatus.CHALLENGE, authenticators, challenge.getChallenge());
        } else {
          return new AuthResponse(AuthStatus.FAILED);
        }
      }
    }
    SecurityUtils.login(db, credentials[0], wr.request(), true);
    // Create a remember-me cookie if requested
    if (wr.getBooleanParameter("remember", false)) {
      SecurityUtils.setRememberMeCookie(db, wr.request(), wr.response(), member);
    }
    return new AuthResponse(AuthStatus.SUCCESS);
  }

  /**
   * Checks the response to a previously issued authentication challenge and logs the member in if
   * the response is correct.
   *
   * @param db             The database to use
   * @param wr             The web request to process
   *
   * @throws DatabaseException Should any problem occur while interacting with the database.
   */
  private AuthResponse checkChallengeResponse(Database db, WebRequest wr) throws DatabaseException {
    // Retrieve member ID from session
    HttpSession challengeSession = wr.request().getSession(false);
    // A request without a session, or whose session has no pending challenge member ID, is
    // rejected at once.
    Long memberId = challengeSession != null ? (Long) challengeSession.getAttribute(SecurityUtils.CHALLENGE_MEMBER_ID) : null;
    if (memberId == null) {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Not a challenge session, cannot identify member");
      return new AuthResponse(AuthStatus.FAILED);
    }
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Attempting to sign in with invalid member ID");
      return new AuthResponse(AuthStatus.FAILED);
    }
    SecurityLog.setupUser(member);

    // Password can only be valid for internal email addresses
    AuthResponse refusal = checkPasswordSignInAllowed(member, SecurityUtils.getIdentityConfig());

    // Refuse a challenge started before the member's password was changed
    if (refusal == null && MFA.isPasswordChangedSinceChallenge(wr.request(), member)) {
      SecurityLog.warn(SecurityLog.EventType.MFA, "Attempting to complete challenge started before password change");
      refusal = new AuthResponse(AuthStatus.FAILED);
    }

    if (refusal != null) {
      // Invalidate the challenge session
      challengeSession.invalidate();
      return refusal;
    }

    // Check the user requested to switch authenticators and we didn't verify a challenge yet
    String requestedAuthenticator = wr.getParameter("authenticator");
    String challengeId = wr.getParameter("challenge", "");
    // A switch is honoured only when no challenge ID is sent; once a challenge answer is
    // submitted, the authenticator parameter is ignored.
    if (requestedAuthenticator != null && challengeId.isEmpty()) {
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId());
      ChallengeRequest challenge = MFA.switchAuthenticator(db, member, wr.request(), authenticators);
      if (challenge.isSuccessful()) {
        return new AuthResponse(AuthStatus.CHALLENGE, authenticators, challenge.getChallenge());
      } else {
        return new AuthResponse(AuthStatus.FAILED);
      }
    }

    // Otherwise continue as normal
    ChallengeResult result = MFA.checkChallenge(wr.request(), db);
    // LOCKED_OUT maps to LOCKED, and any other non-success result to FAILED.
    if (result == ChallengeResult.LOCKED_OUT) {
      return new AuthResponse(AuthStatus.LOCKED);
    } else if (result != ChallengeResult.SUCCESS) {
      return new AuthResponse(AuthStatus.FAILED);
    }

    // Now log them in, but don't accept requests from a third-party site that merely borrows
    // the browser's ambient cookies (login CSRF)
    if (!CSRF.validateOriginReferer(wr.request(), db)) {
      return new AuthResponse(AuthStatus.FAILED);
    }
    boolean remember = MFA.hasRememberMe(wr.request());
    SecurityUtils.login(db, member.getUsername(), wr.request(), true);
    // Create a remember-me cookie if requested
    if (remember) {
      SecurityUtils.setRememberMeCookie(db, wr.request(), wr.response(), member);
    }
    return new AuthResponse(AuthStatus.SUCCESS);
  }

  /**
   * Checks whether it is acceptable to log this user in with a password.
   *
   * @param member The member
   * @param config The identity configuration
   *
   * @return The error response if login is not permitted, <code>null</code> if ok to proceed.
   */
  private static @Nullable AuthResponse checkPasswordSignInAllowed(Member member, IdentityConfig config) {
    String email = member.getEmail();
    // Refusal by identity config gives EXTERNAL_ONLY; otherwise the result is that of
    // checkMemberState.
    if (!config.allowsPasswordForEmail(email)) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in member that does not allow password login");
      return new AuthResponse(AuthStatus.EXTERNAL_ONLY);
    }
    return checkMemberState(member);
  }

  /**
   * Checks whether the member has been activated or disabled.
   *
   * @param member The member to check
   *
   * @return The error response if the member is not allowed to sign in, <code>null</code> otherwise.
   */
  private static @Nullable AuthResponse checkMemberState(Member member) {

    // Check if activation required
    if (!MemberRule.isMemberActivated(member)) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in member requiring activation");
      // The member is carried in the response so write can report the email to use for activation.
      return new AuthResponse(AuthStatus.ACTIVATION_REQUIRED, member);
    }

    // Check if disabled
    if (MemberRule.isMemberDisabled(member)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempting to sign in disabled member");
      return new AuthResponse(AuthStatus.MEMBER_DISABLED, member);
    }

    return null;
  }

  // Immutable result of one handler; the public constructors each fill only the fields one status
  // needs, and write decides which parts to print from which fields are non-null.
  private static final class AuthResponse {

    /**
     * The status result of this authentication request.
     */
    final AuthStatus status;

    /**
     * The member whose e-mail is reported, for activation purposes.
     */
    final @Nullable Member activationMember;

    /**
     * The authorization code issued for the member, or <code>null</code>
     */
    final @Nullable String authCode;

    /**
     * The authenticators available to the user if 2FA was required.
     */
    final @Nullable List<Authenticator> authenticators;

    /**
     * The challenge that's been issued if Multi-Authentication is in-use and `status` is CHALLENGE.
     */
    final @Nullable Challenge challenge;

    /**
     * The member previewed from an auth code without consuming it.
     */
    final @Nullable Member previewMember;

    /**
     * The name of the application the auth code was issued to, or <code>null</code>.
     */
    final @Nullable String previewClientName;

    /**
     * Create a new response with the given status.
     *
     * @param status The status code.
     */
    public AuthResponse(AuthStatus status) {
      this(status, null, null, null, null, null, null);
    }


    /**
     * Create a new response with the given status and member.
     *
     * @param status The status code.
     * @param member The member
     */
    public AuthResponse(AuthStatus status, Member member) {
      // The member goes into activationMember, the third argument of the full constructor, not
      // into previewMember.
      this(status, null, member, null, null, null, null);
    }

    /**
     * Create a response for the given authentication code.
     * @param status The status code.
     * @param code The authentication code
     */
    public AuthResponse(AuthStatus status, String code) {
      this(status, code, null, null, null, null, null);
    }

    /**
     * Create a response for the given authentication challenge.
     * @param status The status code.
     * @param authenticators The authenticators available to the member.
     * @param challenge The authentication challenge issued.
     */
    public AuthResponse(AuthStatus status, List<Authenticator> authenticators, @Nullable Challenge challenge) {
      this(status, null, null, authenticators, challenge, null, null);
    }

    /**
     * Create a response previewing the given member.
     *
     * @param member      The member the authentication code was issued for.
     * @param clientName  The name of the application, or <code>null</code> if not known.
     */
    public AuthResponse(Member member, @Nullable String clientName) {
      // The only constructor that sets PREVIEW, and the only one that fills previewMember and
      // previewClientName.
      this(AuthStatus.PREVIEW, null, null, null, null, member, clientName);
    }

    private AuthResponse(AuthStatus status, @Nullable String authCode, @Nullable Member activationMember, @Nullable List<Authenticator> authenticators,
                         @Nullable Challenge challenge, @Nullable Member previewMember, @Nullable String previewClientName) {
      this.status = status;
      this.authCode = authCode;
      this.activationMember = activationMember;
      this.authenticators = authenticators;
      this.challenge = challenge;
      this.previewMember = previewMember;
      this.previewClientName = previewClientName;
    }

    /**
     * Writes one "authenticate" object: status first, then the optional email, code, member,
     * challenge and authenticators, then the portal link, and flushes.
     */
    void write(UniversalPrinter out) {
      out.startObject("authenticate");
      out.field("status", status.id());

      // Add email requested in case this is required for activation purpose
      if (activationMember != null && MemberRule.hasEmail(activationMember)) {
        out.field("email", activationMember.getEmail());
      }

      // Include code if provided
      if (authCode != null) {
        out.field("code", authCode);
      }

      // Include the previewed member if provided
      if (previewMember != null) {
        out.startObject("member");
        out.field("id", previewMember.getId());
        // Display name, falling back to the username
        String name = (Objects.toString(previewMember.getFirstName(), "") + " " + Objects.toString(previewMember.getSurname(), "")).trim();
        out.field("name", name.isEmpty() ? previewMember.getUsername() : name);
        out.field("email", previewMember.getEmail());
        out.endObject();
        // The client name is printed only alongside a previewed member, since only the preview
        // constructor sets it.
        if (previewClientName != null) {
          out.field("client-name", previewClientName);
        }
      }

      // Include challenge data if a challenge was initiated
      if (challenge != null) {
        challenge.print(out);
      }

      // List authenticator types if 2FA was triggered by this request
      if (authenticators != null) {
        out.startCollection("authenticators");
        for (Authenticator authenticator : authenticators) {
          out.writeAuthenticator(authenticator);
        }
        out.endCollection();
      }

      // The portal link is added to every response, whatever its status, whenever the identity
      // config has an href; the title is printed only with an href.
      IdentityConfig config = SecurityUtils.getIdentityConfig();
      String href = config.getPortalHref();
      String title = config.getPortalTitle();
      if (href != null) {
        out.startObject("portal");
        out.field("href", href);
        if (title != null) {
          out.field("title", title);
        }
        out.endObject();
      }

      out.endObject();
      out.flush();
    }

  }
}
