/*
 * Serves the otpauth URL of the calling member's unverified TOTP authenticator, as plain text when
 * the request URI ends with ".txt" and as a 200 by 200 PNG QR code otherwise. doGet reads the
 * "authenticator" parameter, opens the database and a transaction, confirms the caller is an
 * authenticated member, then loads the member and the unverified authenticator. The URL's issuer
 * is the website address and its account is the member's email, or the username when the email is
 * "No Email". Each rejection sends a 400 error and aborts the transaction, and the transaction is
 * committed only after the URL or image has been written.
 */
package com.obvavik.member;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvavik.base.generator.Output;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet rendering the QR code (or the OTP auth URL as text) of an unverified TOTP authenticator.
 */
@Output(types = {OutputType.PNG, OutputType.TEXT})
@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public class QRServlet extends HttpServlet {

  private static final long serialVersionUID = -6743554136164631004L;

  /**
   * LOGGER
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(QRServlet.class);

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // The empty default makes a missing parameter and an empty one the same case, rejected before
    // any database work.
    String authId = wr.getParameter("authenticator", "");
    if (authId.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Unspecified authenticator");
      return;
    }
    Database db = wr.getDatabase();
    // With no database the method returns without writing any response of its own.
    if (db == null) return;
    // Try-with-resources closes the database on every path out of the block, including the early
    // returns.
    try (db) {

      Transaction tr = new Transaction(db);
      try {

        // A failure to begin is thrown as StartTransactionException and reported as a 500 by the
        // first catch below.
        tr.begin();

        Permissions perm = new Permissions();

        // check the member is authenticated
        if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          // The check is handed the response, and this branch sends no error itself before
          // aborting.
          tr.abort();
          return;
        } else {

          // The permission check fills perm with the caller's member id, which scopes the
          // authenticator lookup below to that member.
          Long memberId = perm.getMemberId();
          if (memberId == null) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
            tr.abort();
            return;
          }

          Member member = DatabaseQuery.getMemberById(db, memberId);
          if (member == null) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
            tr.abort();
            return;
          }

          // Retrieve the unverified authenticator
          Authenticator authenticator = Authenticators.getUnverifiedAuthenticator(db, memberId, authId);
          if (authenticator == null) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "No authenticator requiring verification found");
            tr.abort();
            return;
          } else if (AuthenticatorType.TOTP.id().equals(authenticator.getType())) {

            String issuer = GlobalSettings.getWebsiteAddress();
            String account = member.getEmail();
            if ("No Email".equals(account)) {
              account = member.getUsername();
            }
            String otpUrl = TOTP.getAuthenticatorOTPAuthURL(authenticator, account, issuer);
            // The URI suffix alone selects the format, for example a path ending in ".txt" returns
            // the URL text instead of a PNG.
            if (req.getRequestURI().endsWith(".txt")) {
              res.setContentType("text/plain");
              res.getWriter().write(otpUrl);
              res.flushBuffer();
            } else {
              writeQRImage(res, otpUrl, wr);
            }
            tr.commit();
            return;
          }

          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Specified authenticator type does not support QR codes");
          tr.abort();
          return;

        }

      } catch (StartTransactionException ex) {
        // Caught ahead of the generic Exception, which would otherwise take it; this branch logs
        // and sends a 500 without calling abort.
        LOGGER.error("Transaction error generating the QR code for authenticator: {}", ex.getMessage(), ex);
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Transaction error generating the QR code for authenticator");
      } catch (Exception ex) {
        // Catches any other failure, including an IOException from writing the text or the image,
        // and aborts before reporting a 500.
        tr.abort();
        LOGGER.error("Unable to generate the QR code for authenticator: {}", ex.getMessage(), ex);
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate the QR code for authenticator");
      }

    }
  }

  // The content type is set only after encoding succeeds, so a WriterException leaves it unset and
  // a 500 is sent instead; an IOException goes to doGet's generic catch.
  private void writeQRImage(HttpServletResponse res, String otpUrl, WebRequest wr) throws IOException {
    try {
      QRCodeWriter qrCodeWriter = new QRCodeWriter();
      BitMatrix bitMatrix = qrCodeWriter.encode(otpUrl, BarcodeFormat.QR_CODE, 200, 200);
      res.setContentType("image/png");
      MatrixToImageWriter.writeToStream(bitMatrix, "PNG", res.getOutputStream());
      res.flushBuffer();
    } catch (WriterException e) {
      LOGGER.error("Could not generate QR Code", e);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate QR Code");
    }
  }

}
