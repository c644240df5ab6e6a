/*
 * A generator could not complete.
 */
package com.obvavik.base.generator;

/**
 * Thrown by a generator; the dispatcher answers GENERATOR_EXCEPTION.
 */
public class GeneratorException extends Exception {

  private static final long serialVersionUID = 1L;

  public GeneratorException(Throwable cause) {
    super(cause);
  }

}
