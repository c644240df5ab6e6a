/*
 * A deadline on the System.nanoTime clock that connecting checks consult before opening a
 * connection. It never measures or charges time itself; it only compares now against the fixed
 * deadline.
 */
package com.obvavik.mail.health;

/**
 * The total time budget shared by all the mail health checks which connect to other servers.
 *
 * <p>Once the budget is exhausted, the checks requiring a connection do not connect anymore and
 * report their result as <b>unknown</b>, and not as a <b>fail</b>: the report is incomplete for a
 * reason unrelated to the health of these checks.
 */
final class ProbeBudget {

  /** The reason used when the budget is exhausted. */
  public static final String EXCEEDED = "Not checked: the time budget for the mail checks was exceeded";

  private final long deadline;

  private ProbeBudget(long deadline) {
    this.deadline = deadline;
  }

  /**
   * Build a budget of the specified number of milliseconds, starting now.
   *
   * @param millis The budget in milliseconds.
   *
   * @return The budget.
   */
  public static ProbeBudget of(long millis) {
    // The clock starts at this call, so 15000 ms becomes now plus 15,000,000,000 ns.
    return new ProbeBudget(System.nanoTime()+(millis*1_000_000L));
  }

  /**
   * Build a budget which is never exhausted.
   *
   * @return An unlimited budget.
   */
  public static ProbeBudget unlimited() {
    // Long.MAX_VALUE serves as a marker tested in isExhausted, not as a real deadline.
    return new ProbeBudget(Long.MAX_VALUE);
  }

  /**
   * @return <code>true</code> if the budget is exhausted and no more connection should be attempted.
   */
  public boolean isExhausted() {
    // The difference is compared with zero rather than comparing the two values directly, which
    // stays correct when nanoTime values wrap or are negative.
    return this.deadline != Long.MAX_VALUE && System.nanoTime()-this.deadline >= 0;
  }

}
