/*
 * Error IDs that the host generators return.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors of the host generators.
 */
public enum HostErrorID implements ErrorID {

  /** No host has the given name. */
  HOST_NOT_FOUND,

  /** No host alias has the given name. */
  ALIAS_NOT_FOUND,

  /** A host or an alias already uses the name. */
  NAME_ALREADY_EXISTS,

  /** The name is not a valid host name. */
  INVALID_HOST_NAME,

  /** Only an external host can be virtual. */
  VIRTUAL_NOT_EXTERNAL;

}
