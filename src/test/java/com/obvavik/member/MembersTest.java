/*
 * Drives the member and membership services over HTTP through TestServer, posting form maps with
 * the client from TestServer.admin() and matching status codes and body text. Each test first
 * checks a success case, then checks that a bad value is refused by its error code or message.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** Member generators through the dispatcher. */
class MembersTest {

  @Test
  void importCreatesValidLinesAndReportsOthers() throws Exception {
    HttpClient admin = TestServer.admin();
    // The data has one valid row and one row with a malformed address, after a header line. With
    // format json, each row comes back as its own status object, either created or error.
    HttpResponse<String> res = TestServer.post(admin, "/service/member/ImportMembers",
        Map.of("data", "email,firstname,surname\njane@example.test,Jane,Doe\nnot-an-email,Bob,Roe\n", "format", "json"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"status\":\"created\",\"email\":\"jane@example.test\""), res.body());
    assertTrue(res.body().contains("\"status\":\"error\",\"email\":\"not-an-email\""), res.body());
    // This posts the same address again, with no header and no format, so the body is matched in
    // attribute form. The row now counts as existing because the first post created it.
    res = TestServer.post(admin, "/service/member/ImportMembers", Map.of("data", "jane@example.test,Jane,Doe"));
    assertTrue(res.body().contains("status=\"existing\""), res.body());
  }

  @Test
  void editMembershipChangesRoleAndRefusesUnknownRole() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/membership/EditMembership",
        Map.of("group", "admin", "member", "admin", "role", "manager"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("role=\"manager\""), res.body());
    res = TestServer.post(admin, "/service/membership/EditMembership", Map.of("group", "admin", "member", "admin", "role", "king"));
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("illegal-role"), res.body());
    // gamma is newly created, so the admin member has no membership in it. Only the message is
    // checked here, not the status code.
    TestServer.createGroup("gamma", null, null);
    res = TestServer.post(admin, "/service/membership/EditMembership", Map.of("group", "gamma", "member", "admin", "role", "manager"));
    assertTrue(res.body().contains("User 'admin' is not a member of gamma"), res.body());
  }

  @Test
  void editMemberChangesNameAndRefusesShortPassword() throws Exception {
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/member/EditMember", Map.of("firstname", "Ada"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("firstname=\"Ada\""), res.body());
    // Neither post sends a member parameter. The current password sent is TestServer.PASSWORD, so
    // the refusal falls on the five-character new password.
    res = TestServer.post(admin, "/service/member/EditMember", Map.of("member_password", "short", "current_password", TestServer.PASSWORD));
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("invalid-password"), res.body());
  }

}
