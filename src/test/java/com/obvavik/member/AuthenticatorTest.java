/*
 * Tests of the authenticator generators, the QR servlet and CreateAdministrator through the
 * running program.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** Authenticators (TOTP, email), their QR code, the MFA sign-in and new administrators. */
class AuthenticatorTest {

  /** Creates an activated administrator with the test password and returns a client signed in as it. */
  static HttpClient newAdmin(String username) throws Exception {
    // send_email=false lets the creation go ahead without mail. The response must report
    // member-created before the login is tried.
    HttpResponse<String> res = TestServer.post(TestServer.admin(), "/service/member/CreateAdministrator", Map.of("member_username", username,
        "email", username + "@localhost", "member_password", TestServer.PASSWORD, "auto_activate", "true", "send_email", "false"));
    assertTrue(res.body().contains("member-created"), res.body());
    HttpClient client = TestServer.client();
    res = TestServer.post(client, "/authenticate", Map.of("action", "login", "login-username", username, "login-password", TestServer.PASSWORD));
    assertTrue(res.body().contains("success"), res.body());
    return client;
  }

  /**
   * Returns the first capture group of the first match, and fails the test when nothing matches.
   */
  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  /** The 6-digit SHA-1 TOTP of a base32 secret, 'offset' 30 s steps from now. */
  static String totp(String secret, int offset) throws Exception {
    // Decodes base32: each char adds 5 bits to buffer, and whenever 8 or more are held the top 8
    // of them become the next key byte. For example, 16 chars give 80 bits, exactly 10 bytes, and
    // leftover bits short of a byte are dropped.
    byte[] key = new byte[secret.length() * 5 / 8];
    int buffer = 0, bits = 0, n = 0;
    for (char c : secret.toCharArray()) {
      buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
      bits += 5;
      if (bits >= 8) key[n++] = (byte) (buffer >> (bits -= 8));
    }
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    // The counter is the number of 30 s steps since the epoch plus offset, written as an 8-byte
    // big-endian long.
    byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000 + offset).array());
    // The low 4 bits of the last byte of the 20-byte SHA-1 result give a start offset, and the 4
    // bytes from there are read as an int. The sign bit is cleared, the value is taken mod 1000000
    // and it is zero-padded to six digits. For example, if the last byte is 0x5A, bytes 10 to 13
    // are read.
    return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1_000_000);
  }

  @Test
  void createAdministratorSignsInAndRefusesRepeats() throws Exception {
    HttpClient ada = newAdmin("ada");
    assertEquals(200, TestServer.get(ada, "/service/system/GetServerProperties").statusCode());
    // Making the same user an administrator again gives member-already-in-group. A username with
    // no email is refused until send_email is false.
    HttpResponse<String> res = TestServer.post(ada, "/service/member/CreateAdministrator", Map.of("member_username", "ada"));
    assertTrue(res.body().contains("member-already-in-group"), res.body());
    // Refused for want of an email, the administrator is not created
    res = TestServer.post(ada, "/service/member/CreateAdministrator", Map.of("member_username", "noemail"));
    assertTrue(res.body().contains("member-has-no-email"), res.body());
    res = TestServer.post(ada, "/service/member/CreateAdministrator", Map.of("member_username", "noemail", "send_email", "false"));
    assertTrue(res.body().contains("member-created"), res.body());
  }

  @Test
  void totpAuthenticatorIsVerifiedThenChallengesSignIn() throws Exception {
    HttpClient tom = newAdmin("tom");
    HttpResponse<String> res = TestServer.post(tom, "/service/member/CreateAuthenticator", Map.of("type", "totp"));
    // The authenticator id from the creation response keys both QR requests, and the text form
    // carries the base32 secret used for the codes.
    String id = find("id=\"([^\"]+)\"", res.body());
    res = TestServer.get(tom, "/qr/code.txt?authenticator=" + id);
    String secret = find("secret=([A-Z2-7]+)", res.body());
    res = TestServer.get(tom, "/qr/code.png?authenticator=" + id);
    assertEquals("image/png", res.headers().firstValue("Content-Type").orElse(""));
    // A code for the current step marks the authenticator verified. After that, password sign-in
    // for this member stops at a challenge.
    res = TestServer.post(tom, "/service/member/VerifyAuthenticator", Map.of("challenge", "-", "authenticator", id, "code", totp(secret, 0)));
    assertTrue(res.body().contains("verified=\"true\""), res.body());

    HttpClient client = TestServer.client();
    res = TestServer.post(client, "/authenticate", Map.of("action", "login", "login-username", "tom", "login-password", TestServer.PASSWORD));
    String challenge = find("challenge id=\"([^\"]+)\"", res.body());
    // An offset of 9 steps, 270 s ahead, gives a code that is expected to be refused, and the
    // session stays unauthenticated. The current code then completes sign-in on the same
    // challenge.
    res = TestServer.post(client, "/authenticate", Map.of("action", "challenge", "challenge", challenge, "code", totp(secret, 9)));
    assertTrue(res.body().contains("status=\"failed\""), res.body());
    assertEquals(401, TestServer.get(client, "/service/member/ResetSession").statusCode());
    res = TestServer.post(client, "/authenticate", Map.of("action", "challenge", "challenge", challenge, "code", totp(secret, 0)));
    assertTrue(res.body().contains("status=\"success\""), res.body());
    assertEquals(200, TestServer.get(client, "/service/member/ResetSession").statusCode());
  }

  @Test
  void adminVerifiesEmailAuthenticatorOnce() throws Exception {
    HttpClient eve = newAdmin("eve");
    HttpResponse<String> res = TestServer.post(eve, "/service/member/CreateAuthenticator", Map.of("type", "email-otp"));
    String id = find("id=\"([^\"]+)\"", res.body());
    HttpClient admin = TestServer.admin();
    // The administrator's call for the member returns the same id, now verified. A second call
    // hits the limit, and an unknown member gives 403.
    res = TestServer.post(admin, "/service/member/CreateAuthenticatorForMember", Map.of("member", "eve"));
    assertTrue(res.body().contains(id) && res.body().contains("verified=\"true\""), res.body());
    res = TestServer.post(admin, "/service/member/CreateAuthenticatorForMember", Map.of("member", "eve"));
    assertTrue(res.body().contains("authenticator-limit-reached"), res.body());
    assertEquals(403, TestServer.post(admin, "/service/member/CreateAuthenticatorForMember", Map.of("member", "ghost")).statusCode());
  }

}
