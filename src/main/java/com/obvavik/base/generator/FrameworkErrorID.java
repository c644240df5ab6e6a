/*
 * The errors that the framework and many generators report.
 */
package com.obvavik.base.generator;

/**
 * Generic error IDs.
 */
public enum FrameworkErrorID implements ErrorID {
  DATABASE_ERROR, EMAIL_ERROR, EXCEPTION_CAUGHT, FAILED_PERMISSION_CHECK, GENERATOR_EXCEPTION,
  INVALID_PARAMETER, IO_ERROR, OBJECT_NOT_FOUND, SERVICE_NOT_FOUND, UNABLE_TO_CANCEL
}
