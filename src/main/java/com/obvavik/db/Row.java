/*
 * A row of a database table, kept as a map of its column values: a new row is saved by insert,
 * and a change to a saved row is written when its transaction commits.
 */
package com.obvavik.db;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The base of the database model classes.
 */
public abstract class Row {

  private final String table;

  private final Map<String, @Nullable Object> values;

  private final Map<String, Row> references = new HashMap<>();

  /** The rows that took this one as reference before it was saved, and their columns. */
  private final List<Map.Entry<Row, String>> referrers = new ArrayList<>();

  private @Nullable Database db;

  protected Row(String table, @Nullable Database db, Map<String, @Nullable Object> values) {
    this.table = table;
    this.db = db;
    this.values = new HashMap<>(values);
  }

  public @Nullable Long getId() {
    return (Long) this.values.get("id");
  }

  public Database getDatabase() {
    if (this.db == null) throw new IllegalStateException("The row is not saved");
    return this.db;
  }

  protected @Nullable Object get(String column) {
    return this.values.get(column);
  }

  protected @Nullable String text(String column) {
    return (String) this.values.get(column);
  }

  protected @Nullable Boolean bool(String column) {
    return (Boolean) this.values.get(column);
  }

  protected @Nullable Date date(String column) {
    return (Date) this.values.get(column);
  }

  /**
   * Sets a column; on a saved row the change is written when the transaction commits.
   */
  protected void set(String column, @Nullable Object value) {
    this.values.put(column, value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value);
    if (this.db != null && getId() != null) this.db.changed(this);
  }

  /**
   * Sets a column to the ID of another row and keeps the row.
   */
  protected void setReference(String column, @Nullable Row row) {
    if (row == null) this.references.remove(column); else this.references.put(column, row);
    if (row != null && row.getId() == null) row.referrers.add(Map.entry(this, column));
    set(column, row == null ? null : row.getId());
  }

  /**
   * @return the row that a column refers to, loaded by the given query when not yet known
   */
  @SuppressWarnings("unchecked")
  protected <T extends Row> @Nullable T getReference(String column, Loader<T> loader) {
    Long id = (Long) this.values.get(column);
    Row row = this.references.get(column);
    if (id == null || row != null && id.equals(row.getId())) return (T) row;
    if (this.db == null) return null;
    try {
      T loaded = loader.load(this.db, id);
      if (loaded != null) this.references.put(column, loaded);
      return loaded;
    } catch (QueryFailedException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Saves a new row and gives it its ID.
   *
   * @return this row
   */
  @SuppressWarnings("unchecked")
  public <T extends Row> T insert(Database db) throws QueryFailedException {
    this.db = db;
    for (Map.Entry<String, Row> ref : this.references.entrySet()) this.values.put(ref.getKey(), ref.getValue().getId());
    this.values.remove("id");
    List<String> columns = new ArrayList<>(this.values.keySet());
    String sql = "INSERT INTO " + this.table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
    if (columns.isEmpty()) sql = "INSERT INTO " + this.table + " DEFAULT VALUES";
    this.values.put("id", db.execute(sql, columns.stream().map(this.values::get).toArray()));
    for (Map.Entry<Row, String> referrer : this.referrers) referrer.getKey().set(referrer.getValue(), getId());
    this.referrers.clear();
    return (T) this;
  }

  public void delete(Database db) throws QueryFailedException {
    db.execute("DELETE FROM " + this.table + " WHERE id = ?", getId());
  }

  /**
   * Writes every column of a saved row.
   */
  void update(Database db) throws QueryFailedException {
    List<String> columns = new ArrayList<>(this.values.keySet());
    columns.remove("id");
    List<Object> args = new ArrayList<>();
    for (String column : columns) args.add(this.values.get(column));
    args.add(getId());
    db.execute("UPDATE " + this.table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE id = ?", args.toArray());
  }

  /**
   * Loads a row by its ID.
   */
  @FunctionalInterface
  public interface Loader<T> {
    @Nullable T load(Database db, Long id) throws QueryFailedException;
  }

}
