/*
 * A generator answers one web request served by the dispatcher.
 */
package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator answers one request under /service/{package}/{Class}; it also implements
 * {@link SingleCheck} or {@link MultipleCheck} to tell which permission the request needs.
 */
public interface Generator {

  /**
   * Produces the response; errors are set on the response.
   *
   * @param req the request
   * @param res the response
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

}
