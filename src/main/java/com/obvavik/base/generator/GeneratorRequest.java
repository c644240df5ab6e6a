/*
 * The request given to a generator: its parameters, the caller and the database.
 */
package com.obvavik.base.generator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/**
 * Wraps the servlet request for a generator; the database is opened by the servlet.
 */
public final class GeneratorRequest {

  private final HttpServletRequest req;

  private final Database db;

  private final @Nullable Group group;

  private final @Nullable Member caller;

  private @Nullable Transaction transaction;

  /** Loads the group that the "group" parameter names (name or ID), and the signed-in member. */
  public GeneratorRequest(HttpServletRequest req, Database db) throws DatabaseException {
    this.req = req;
    this.db = db;
    String group = req.getParameter(StandardParameters.group.getName());
    this.group = group == null || group.isEmpty() ? null : GroupRule.getGroup(db, group);
    this.caller = SecurityUtils.getMember(req, db);
  }

  public HttpServletRequest getHttpServletRequest() {
    return this.req;
  }

  public Database getDatabase() {
    return this.db;
  }

  /** @return the transaction of this request, begun on the first call */
  public Transaction getTransaction() {
    if (this.transaction == null) try {
      this.transaction = new Transaction(this.db);
      this.transaction.begin();
    } catch (StartTransactionException ex) {
      throw new IllegalStateException(ex);
    }
    return this.transaction;
  }

  /** Rolls back what was not committed. */
  void abort() {
    if (this.transaction != null) this.transaction.abort();
  }

  /** @return the group named by the "group" parameter (name or ID) */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /** @return the member named by the "member" parameter (username, email or ID), else the signed-in member */
  public @Nullable Member getMember() throws DatabaseException {
    String member = getParameter(StandardParameters.member);
    return member == null || member.isEmpty() ? getAuthenticatedMember() : MemberRule.getMember(this.db, member);
  }

  /** @return the signed-in member */
  public @Nullable Member getAuthenticatedMember() {
    return this.caller;
  }

  public @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  public @Nullable String getParameter(StandardParameters name) {
    return getParameter(name.getName());
  }

  public String getParameter(String name, String defaultValue) {
    String value = getParameter(name);
    return value != null ? value : defaultValue;
  }

  public String getParameter(StandardParameters name, String defaultValue) {
    return getParameter(name.getName(), defaultValue);
  }

  /** @return whether the parameter is "true", or the default when it is missing */
  public boolean getParameter(StandardParameters name, boolean defaultValue) {
    String value = getParameter(name);
    return value != null ? "true".equals(value) : defaultValue;
  }

  /** @return the parameter as a number, or the default when it is missing or not a number */
  public long getParameter(String name, long defaultValue) {
    try {
      String value = getParameter(name);
      return value != null ? Long.parseLong(value) : defaultValue;
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public Map<String, String[]> getParameters() {
    return this.req.getParameterMap();
  }

  public @Nullable String getHeader(String name) {
    return this.req.getHeader(name);
  }

  public Logger getLogger(Object generator) {
    return LoggerFactory.getLogger(generator.getClass());
  }

}
