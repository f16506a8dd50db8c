package mellalix.repository.to;

/** The kinds of repository that <code>RepositoryFactory</code> builds. */
public enum RepositoryType {
  /**
   * Tags a whole repository; ReportType tags single reports.
   */
  DATABASE, FLAT_FILE
}
