/*
 * Marks the classes that form the program's public web API.
 */
package com.obvavik.base.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a generator or servlet as part of the public API, with its level of support.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicAPI {

  /** The levels of support. */
  enum Support { STABLE, EXPERIMENTAL, UNSUPPORTED }

  /** @return the level of support */
  Support value() default Support.STABLE;

}
