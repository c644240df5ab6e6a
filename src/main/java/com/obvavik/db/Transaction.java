/*
 * A transaction on a database connection: changes made between begin and commit are saved
 * together, or not at all after abort.
 */
package com.obvavik.db;

import java.sql.SQLException;

/**
 * A transaction on one database connection.
 */
public final class Transaction {

  private final Database db;

  public Transaction(Database db) {
    this.db = db;
  }

  public void begin() throws StartTransactionException {
    try {
      this.db.getConnection().setAutoCommit(false);
    } catch (SQLException ex) {
      throw new StartTransactionException("Unable to start transaction", ex);
    }
  }

  public void commit() throws CommitTransactionException {
    try {
      this.db.flush();
      if (!this.db.getConnection().getAutoCommit()) {
        this.db.getConnection().commit();
        this.db.getConnection().setAutoCommit(true);
      }
    } catch (SQLException | QueryFailedException ex) {
      throw new CommitTransactionException("Unable to commit transaction", ex);
    }
  }

  /**
   * Rolls back what the transaction changed; does nothing once it is committed.
   */
  public void abort() {
    this.db.discard();
    try {
      if (!this.db.getConnection().isClosed() && !this.db.getConnection().getAutoCommit()) {
        this.db.getConnection().rollback();
        this.db.getConnection().setAutoCommit(true);
      }
    } catch (SQLException ex) {
      // nothing left to roll back
    }
  }

}
