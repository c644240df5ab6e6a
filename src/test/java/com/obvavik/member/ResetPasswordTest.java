/*
 * Runs both steps of the ResetPassword service against a GreenMail SMTP server registered as a
 * JUnit extension. A post with an email address sends a message holding a token, and a post with
 * that token plus a new password sets the password. The token is cut from the message body by a
 * regex that keeps the word characters and hyphens after token=. The second test uses the same
 * path to activate a member just created by ImportMembers, then logs in with the new password.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obvavik.TestServer;

/** ResetPassword, both steps: the email goes out over SMTP (GreenMail), and its token sets the password. */
class ResetPasswordTest {

  @RegisterExtension
  static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

  @Test
  void resetSendsEmailOnlyToKnownMember() throws Exception {
    HttpResponse<String> res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of("email", "admin@localhost"));
    assertEquals(200, res.statusCode(), res.body());
    // Waits up to 5000 ms for one message before reading its recipient.
    assertTrue(mail.waitForIncomingEmail(5000, 1), "no email received");
    assertEquals("admin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    // An unknown address still gets 200, but the message count stays at one, so no mail went out
    // for it.
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of("email", "nobody@localhost"));
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(1, mail.getReceivedMessages().length);
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of());
    assertTrue(res.body().contains("username-or-email-required"), res.body());

    // second step: the token from the email sets the password, once
    String token = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("(?s).*token=([\\w-]+).*", "$1");
    // The same map is posted twice to show the token works only once: the second post answers
    // token-invalid.
    Map<String, String> change = Map.of("email", "admin@localhost", "token", token, "member_password", TestServer.PASSWORD);
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", change);
    assertEquals(200, res.statusCode(), res.body());
    TestServer.admin();
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", change);
    assertTrue(res.body().contains("token-invalid"), res.body());
  }

  @Test
  void newMemberIsActivatedByEmailedToken() throws Exception {
    // The fourth field, newbie, is the name used below both as member and as the login username.
    TestServer.post(TestServer.admin(), "/service/member/ImportMembers", Map.of("data", "newbie@localhost,New,Bee,newbie"));
    TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of("email", "newbie@localhost"));
    assertTrue(mail.waitForIncomingEmail(5000, 1), "no email received");
    String token = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("(?s).*token=([\\w-]+).*", "$1");
    HttpClient client = TestServer.client();
    HttpResponse<String> res = TestServer.post(client, "/service/member/EditMember",
        Map.of("member", "newbie", "token", token, "member_password", TestServer.PASSWORD));
    assertEquals(200, res.statusCode(), res.body());
    res = TestServer.post(TestServer.client(), "/authenticate", Map.of("action", "login", "login-username", "newbie", "login-password", TestServer.PASSWORD));
    assertTrue(res.body().contains("success"), res.body());
  }

}
