/*
 * Checks sign-in against the program started by TestServer. A signed-in administrator's call to a
 * generator gets 200 and a body starting with "<". A wrong password gets a body containing
 * "failed". The same generator gives 401 to a client without a session.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The start: the first administrator signs in and a generator answers XML. */
class StartTest {

  @Test
  void firstAdministratorSignsInAndCallsGenerator() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.get(admin, "/service/system/GetServerProperties");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<?xml") || res.body().startsWith("<"), res.body());
  }

  @Test
  void wrongPasswordFails() throws Exception {
    HttpResponse<String> res = TestServer.post(TestServer.client(), "/authenticate", Map.of("action", "login",
        "login-username", TestServer.ADMIN, "login-password", "wrong"));
    assertTrue(res.body().contains("failed"), res.body());
  }

  @Test
  void generatorNeedsSignIn() throws Exception {
    // A new client has an empty cookie store, so this request carries no session.
    assertEquals(401, TestServer.get(TestServer.client(), "/service/system/GetServerProperties").statusCode());
  }

}
