/*
 * The status of a generator's response.
 */
package com.obvavik.base.generator;

/**
 * The statuses a generator sets, with their HTTP codes.
 */
public enum GeneratorStatus {

  OK(200), CREATED(201), BAD_REQUEST(400), NOT_FOUND(404), SERVER_ERROR(500);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /** @return the HTTP status code */
  public int code() {
    return this.code;
  }

}
