/*
 * The embedded H2 database of the server: one connection per request or task, with the schema
 * created at start when it is missing.
 */
package com.obvavik.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A connection to the database.
 */
public final class Database implements AutoCloseable {

  private static String url = "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1";
  private static String user = "sa";
  private static String password = "";

  private final Connection connection;

  private final Set<Row> changed = new LinkedHashSet<>();

  private Database(Connection connection) {
    this.connection = connection;
  }

  /**
   * Sets where the database is and runs the schema, which only creates what is missing.
   */
  public static void init(String url, String user, String password) throws DatabaseException {
    Database.url = url;
    Database.user = user;
    Database.password = password;
    try (Database db = open(); Statement st = db.connection.createStatement();
        InputStream in = Database.class.getResourceAsStream("schema.sql")) {
      for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
        if (!sql.isBlank()) st.execute(sql);
      }
    } catch (SQLException | IOException ex) {
      throw new DatabaseException("Unable to create the schema", ex);
    }
  }

  /**
   * @return a new connection to the database, to close after use
   */
  public static Database open() throws OpenDatabaseException {
    try {
      return new Database(DriverManager.getConnection(url, user, password));
    } catch (SQLException ex) {
      throw new OpenDatabaseException("Unable to open the database", ex);
    }
  }

  public Connection getConnection() {
    return this.connection;
  }

  /**
   * Runs a query with its values as parameters.
   *
   * @return each row as a map of lower case column names to values
   */
  public List<Map<String, @Nullable Object>> select(String sql, Object... values) throws QueryFailedException {
    try (PreparedStatement st = this.connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
      List<Map<String, @Nullable Object>> rows = new ArrayList<>();
      try (ResultSet rs = st.executeQuery()) {
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
          Map<String, @Nullable Object> row = new HashMap<>();
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            if (value instanceof Clob clob) value = clob.getSubString(1, (int) clob.length());
            if (value instanceof Blob blob) value = blob.getBytes(1, (int) blob.length());
            row.put(meta.getColumnLabel(i).toLowerCase(), value);
          }
          rows.add(row);
        }
      }
      return rows;
    } catch (SQLException ex) {
      throw new QueryFailedException("Query failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Runs an insert, update or delete with its values as parameters.
   *
   * @return the generated key of an insert, or the number of rows changed
   */
  public long execute(String sql, Object... values) throws QueryFailedException {
    try (PreparedStatement st = this.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
      int count = st.executeUpdate();
      if (sql.startsWith("INSERT")) {
        try (ResultSet keys = st.getGeneratedKeys()) {
          if (keys.next()) return keys.getLong(1);
        }
      }
      return count;
    } catch (SQLException ex) {
      throw new QueryFailedException("Update failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Writes a changed row at once outside a transaction, else marks it to write before the next commit.
   */
  void changed(Row row) {
    try {
      if (this.connection.isClosed() || !this.connection.getAutoCommit()) this.changed.add(row);
      else row.update(this);
    } catch (SQLException | QueryFailedException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Writes the changed rows.
   */
  void flush() throws QueryFailedException {
    for (Row row : this.changed) row.update(this);
    this.changed.clear();
  }

  /**
   * Forgets the changed rows after an abort.
   */
  void discard() {
    this.changed.clear();
  }

  @Override
  public void close() {
    try {
      if (!this.connection.getAutoCommit()) this.connection.rollback();
      this.connection.close();
    } catch (SQLException ex) {
      // already closed
    }
  }

}
