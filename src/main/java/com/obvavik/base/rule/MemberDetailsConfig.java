/*
 * The member details form of a group: the fields that each member of the group fills in.
 */
package com.obvavik.base.rule;

import java.util.List;

/**
 * The fields of a group's details form, in order.
 *
 * @param fields the fields
 */
public record MemberDetailsConfig(List<Field> fields) {

  /** Who may see a field: the levels are in increasing order of rights. */
  public enum Visibility {
    PUBLIC, MEMBER, ADMIN
  }

  /**
   * A field of the form; only administrators edit an ADMIN field.
   *
   * @param name       the name of the field
   * @param visibility who may see it
   */
  public record Field(String name, Visibility visibility) {
  }

}
