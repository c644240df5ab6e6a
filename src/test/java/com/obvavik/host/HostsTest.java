/*
 * Exercises the host and host-alias services through the dispatcher with the administrator client,
 * asserting status codes and fragments of XML or JSON bodies. The tests cover creating a host,
 * refusing a name already held by a host or an alias, and the dispatcher's answers for a missing
 * parameter and an unknown service. They also cover renaming hosts and aliases and the rule that
 * ties the virtual flag to the external flag. Each test uses host names of its own.
 */
package com.obvavik.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** Hosts through the dispatcher: create, refuse a name in use, and the checks of the dispatcher. */
class HostsTest {

  @Test
  void createHostThenRefuseSameName() throws Exception {
    HttpClient admin = TestServer.admin();
    // The name is sent in mixed case and comes back lower-cased, so the second create with
    // docs.local clashes with it. format=json asks for the error in JSON, where the code
    // name-already-exists appears.
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "Docs.Local"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"docs.local\""), res.body());
    res = TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "docs.local", "format", "json"));
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("name-already-exists"), res.body());
  }

  @Test
  void missingParameterAndUnknownService() throws Exception {
    HttpClient admin = TestServer.admin();
    // An empty form lacks the required name, so the dispatcher answers 400 with parameter-missing.
    // An unknown service name under /service/host gives 404.
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHost", Map.of());
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("parameter-missing"), res.body());
    assertEquals(404, TestServer.get(admin, "/service/host/NoSuchThing").statusCode());
  }

  @Test
  void aliasIsCreatedAndHostRenamed() throws Exception {
    HttpClient admin = TestServer.admin();
    assertEquals(200, TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "wiki.local")).statusCode());
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHostalias", Map.of("hostname", "wiki.local", "aliasname", "w.local"));
    // Only the status class is compared, so any 2xx answer passes. The alias name then counts as
    // taken, and creating a host under it gives 400.
    assertEquals(2, res.statusCode() / 100, res.body());
    res = TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "w.local"));
    assertEquals(400, res.statusCode(), res.body());
    // new_name renames the host. Calling EditHost again with only the name still gives 200, and an
    // unknown host gives 404.
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "wiki.local", "new_name", "kb.local"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("kb.local"), res.body());
    assertEquals(200, TestServer.post(admin, "/service/host/EditHost", Map.of("name", "kb.local")).statusCode());
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "nosuch.local", "new_name", "x.local"));
    assertEquals(404, res.statusCode(), res.body());
  }

  @Test
  void editHostKeepsVirtualHostsExternalAndRefusedEditsWhole() throws Exception {
    HttpClient admin = TestServer.admin();
    assertEquals(200, TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "v.local")).statusCode());
    // Setting virtual without external gives the virtual-not-external error.
    HttpResponse<String> res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "v.local", "virtual", "true"));
    assertTrue(res.body().contains("virtual-not-external"), res.body());
    // This request pairs external=true with new_name equal to the current name and expects 400.
    // The plain EditHost that follows shows both flags still false, so the refused request applied
    // none of its changes.
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "v.local", "external", "true", "new_name", "v.local"));
    assertEquals(400, res.statusCode(), res.body());
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "v.local"));
    assertTrue(res.body().contains("external=\"false\" virtual=\"false\""), res.body());
    // Both flags set together are accepted. Turning external off afterwards while virtual stays
    // true is refused with the same error.
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "v.local", "external", "true", "virtual", "true"));
    assertTrue(res.body().contains("external=\"true\" virtual=\"true\""), res.body());
    res = TestServer.post(admin, "/service/host/EditHost", Map.of("name", "v.local", "external", "false"));
    assertTrue(res.body().contains("virtual-not-external"), res.body());
  }

  @Test
  void aliasRenamedThenNameInUseRefused() throws Exception {
    HttpClient admin = TestServer.admin();
    assertEquals(200, TestServer.post(admin, "/service/host/CreateHost", Map.of("name", "blog.local")).statusCode());
    HttpResponse<String> res = TestServer.post(admin, "/service/host/CreateHostalias", Map.of("hostname", "blog.local", "aliasname", "b.local"));
    assertEquals(2, res.statusCode() / 100, res.body());
    // The alias is addressed as B.Local and still found, and its new name comes back lower-case.
    res = TestServer.post(admin, "/service/host/EditHostalias", Map.of("name", "B.Local", "new_name", "bl.local"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"bl.local\""), res.body());
    // Found under its new name, so the rename was saved
    res = TestServer.post(admin, "/service/host/EditHostalias", Map.of("name", "bl.local", "new_name", "blog.local", "format", "json"));
    // The target name blog.local belongs to the host itself, so the rename clashes and the JSON
    // error names name-already-exists.
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("name-already-exists"), res.body());
  }

}
