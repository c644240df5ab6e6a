/*
 * The output types that a generator can write.
 */
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types of a generator or servlet; the first one is the default.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /** @return the types, the default first */
  OutputType[] types();

}
