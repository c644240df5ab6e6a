package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obvavik.TestServer;

/** ResetPassword, first step: the email goes out over SMTP (GreenMail). */
class ResetPasswordTest {

  @RegisterExtension
  static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

  @Test
  void resetSendsEmailOnlyToKnownMember() throws Exception {
    HttpResponse<String> res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of("email", "admin@localhost"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(mail.waitForIncomingEmail(5000, 1), "no email received");
    assertEquals("admin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of("email", "nobody@localhost"));
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(1, mail.getReceivedMessages().length);
    res = TestServer.post(TestServer.client(), "/service/member/ResetPassword", Map.of());
    assertTrue(res.body().contains("username-or-email-required"), res.body());
  }

}
