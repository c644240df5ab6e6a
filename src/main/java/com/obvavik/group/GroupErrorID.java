/*
 * Error IDs that the group and project generators and the developer resource handlers return.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors of the group services.
 */
public enum GroupErrorID implements ErrorID {
  FAILED_DELETE_GROUPURI, FILE_EXISTS, INVALID_GROUP_PARAMETER, INVALID_GROUP_SETTING_PARAMETER,
  INVALID_NOTIFICATION_PARAMETER, INVALID_ROLE_PARAMETER, INVALID_SUBGROUP_PARAMETER,
  PROJECT_HAS_GROUPS, SUBGROUP_ALREADY_EXISTS
}
