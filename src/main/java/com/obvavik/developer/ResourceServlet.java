/*
 * The servlet of the project resources: GET and HEAD read a file, PUT and POST upload files.
 */
package com.obvavik.developer;

import com.obvavik.common.properties.Settings;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands requests for the resources of the web application folder to the get and upload
 * resource handlers.
 */
public final class ResourceServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private transient GetResourceHandler getHandler;

  private transient UploadResourceHandler uploadHandler;

  @Override
  public void init() {
    File webapp = new File(Settings.getContextPath());
    this.getHandler = new GetResourceHandler(webapp);
    this.uploadHandler = new UploadResourceHandler(webapp);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    this.getHandler.handle(req, res, true);
  }

  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse res) {
    this.getHandler.handle(req, res, false);
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) {
    this.uploadHandler.handlePut(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    this.uploadHandler.handlePost(req, res);
  }
}
