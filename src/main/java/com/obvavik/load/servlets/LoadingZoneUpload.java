/*
 * The upload servlet of the loading zone: PUT sends a raw file body, POST multipart form data.
 */
package com.obvavik.load.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands PUT and POST requests to the upload handler, which saves files in a group's loading zone
 * and can load them into the database.
 */
public final class LoadingZoneUpload extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private final transient UploadHandler handler = new UploadHandler();

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    this.handler.handlePut(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    this.handler.handlePost(req, res);
  }

  /** @return the message sent when a body exceeds the maxUploadSize setting */
  public static String lengthExceededMessage() {
    return UploadHandler.lengthExceededMessage();
  }
}
