/*
 * Documents the permission check that a generator's content needs.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the permission check returned by a getPermissionCheck method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContentPermission {

  /** @return the class of the check */
  Class<? extends PermissionCheck> value();

}
