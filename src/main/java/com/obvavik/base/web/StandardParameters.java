/*
 * The names of the request parameters that several services share.
 */
package com.obvavik.base.web;

/**
 * A standard request parameter; its name is the constant's name.
 */
public enum StandardParameters {

  accept, access, admin, aliasname, authenticator, auto_activate, code, commenting, common, createpersonal,
  current_password, data, defaultnotify, defaultrole, deregister, description, detailstype, disabled, displayarchived,
  editurls, email, email_attachments, external, firstname, force_email_change, group, hostname, listed, location,
  member, member_password, member_username, message, moderation, name, new_name, notification, on_vacation, owner,
  password_email, path, registration, relatedurl, reload, role, send_email, subgroup, surname, template, threadid,
  title, token, type, virtual, visibility, welcome_email;

  /** @return the name of the parameter in requests */
  public String getName() {
    return name();
  }

}
