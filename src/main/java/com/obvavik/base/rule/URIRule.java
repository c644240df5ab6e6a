/*
 * Rules on the URLs of documents and on their files.
 */
package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Host;

/**
 * Computes canonical URLs, file extensions, and deletes folders.
 */
public final class URIRule {

  private URIRule() {
  }

  /**
   * @return the URL with the host alias it may name replaced by the host's own name
   * @throws MalformedURLException if the text is not a URL
   */
  public static URL computeURL(String url, Database db) throws MalformedURLException, DatabaseException {
    URL parsed = new URL(url);
    Host host = HostRule.resolveHost(db, parsed.getHost());
    if (host == null || host.getName().equals(parsed.getHost())) return parsed;
    return new URL(parsed.getProtocol(), host.getName(), parsed.getPort(), parsed.getFile());
  }

  /** @return the extension of the file name, without the dot, or an empty string */
  public static String getExtension(String filename) {
    int dot = filename.lastIndexOf('.');
    return dot == -1 || dot < filename.lastIndexOf('/') ? "" : filename.substring(dot + 1);
  }

  /** Deletes the folder and all it holds. */
  public static void deleteDir(File dir) throws DatabaseException {
    try {
      FileUtils.deleteDirectory(dir);
    } catch (IOException ex) {
      throw new DatabaseException("Unable to delete " + dir.getName(), ex);
    }
  }

}
