/*
 * What a generator needs before the dispatcher calls it.
 */
package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The dispatcher answers PARAMETER_MISSING before calling a generator whose requirements are not
 * met.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** @return whether the generator uses the database */
  boolean database() default false;

  /** @return whether the "group" parameter must name an existing group */
  boolean group() default false;

  /** @return whether the request must name a member: the "member" parameter, else the caller */
  boolean member() default false;

  /** @return the names of the parameters that must be given */
  String[] parameters() default {};

}
