/*
 * The errors of a request that does not meet a generator's requirements.
 */
package com.obvavik.base.generator;

/**
 * Error IDs of {@link Requires}.
 */
public enum RequireErrorID implements ErrorID {
  PARAMETER_MISSING
}
