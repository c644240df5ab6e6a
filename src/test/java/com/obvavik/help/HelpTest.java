/*
 * Fetches help content by path with a plain client. The index path must return a help-file
 * document whose level-1 heading is Help, and a path that climbs out with ../ segments must be
 * refused with 400.
 */
package com.obvavik.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.obvavik.TestServer;

/** GetHelpContent reads the shipped help file and refuses paths out of the help folder. */
class HelpTest {

  @Test
  void helpFileIsReadAndOutsidePathRefused() throws Exception {
    HttpResponse<String> res = TestServer.get(TestServer.client(), "/service/help/GetHelpContent?path=index");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<help-file") && res.body().contains("<heading level=\"1\">Help</heading>"), res.body());
    // The ../ segments lead above the help folder, so this path is refused.
    res = TestServer.get(TestServer.client(), "/service/help/GetHelpContent?path=../../pom");
    assertEquals(400, res.statusCode(), res.body());
  }

}
