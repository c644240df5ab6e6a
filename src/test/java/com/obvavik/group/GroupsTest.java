/*
 * Drives group services over HTTP with the administrator client and checks status codes and
 * response text. One test adds a subgroup, rejects an unknown role, edits the subgroup's
 * notification and removes it. The other edits a group's title and access, rejects an unknown
 * access value, deletes the group and confirms in the database that the row is gone. Every group
 * is created through TestServer before a request names it.
 */
package com.obvavik.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

/** Groups through the dispatcher: subgroups, editing and deleting. */
class GroupsTest {

  @Test
  void subgroupIsAddedEditedAndRemoved() throws Exception {
    TestServer.createGroup("acme", null, null);
    TestServer.createGroup("acme-dev", null, null);
    HttpClient admin = TestServer.admin();
    // The role comes back as an attribute in the response, which the next assertion looks for. The
    // same call with role king, a value outside the accepted roles, is then expected to give 400.
    HttpResponse<String> res = TestServer.post(admin, "/service/group/AddSubgroup", Map.of("group", "acme", "subgroup", "acme-dev", "role", "contributor"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("role=\"contributor\""), res.body());
    res = TestServer.post(admin, "/service/group/AddSubgroup", Map.of("group", "acme", "subgroup", "acme-dev", "role", "king"));
    assertEquals(400, res.statusCode(), res.body());
    // Only the notification is sent, and the response must show it set to daily.
    res = TestServer.post(admin, "/service/group/EditSubgroup", Map.of("group", "acme", "subgroup", "acme-dev", "notification", "daily"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("notification=\"daily\""), res.body());
    res = TestServer.post(admin, "/service/group/RemoveSubgroup", Map.of("group", "acme", "subgroup", "acme-dev"));
    assertEquals(200, res.statusCode(), res.body());
  }

  @Test
  void groupIsEditedThenDeleted() throws Exception {
    TestServer.createGroup("beta", null, null);
    HttpClient admin = TestServer.admin();
    HttpResponse<String> res = TestServer.post(admin, "/service/group/EditGroup", Map.of("group", "beta", "title", "Beta project", "access", "public"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("Beta project"), res.body());
    res = TestServer.post(admin, "/service/group/EditGroup", Map.of("group", "beta", "access", "everyone"));
    assertEquals(400, res.statusCode(), res.body());
    res = TestServer.post(admin, "/service/group/DeleteGroup", Map.of("group", "beta"));
    assertEquals(200, res.statusCode(), res.body());
    // The group is looked up straight in the database, so this check does not rely on the
    // service's own answer.
    try (Database db = Database.open()) {
      assertNull(DatabaseQuery.getGroupByName(db, "beta"));
    }
    // A second delete of the same name gives 404, and the group named admin is refused with 403.
    // The last request expects 200 from an unrelated service after these refusals.
    assertEquals(404, TestServer.post(admin, "/service/group/DeleteGroup", Map.of("group", "beta")).statusCode());
    assertEquals(403, TestServer.post(admin, "/service/group/DeleteGroup", Map.of("group", "admin")).statusCode());
    assertEquals(200, TestServer.get(admin, "/service/system/GetServerProperties").statusCode());
  }

}
