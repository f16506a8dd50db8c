package mellalix.repository.to;

/** The kind of storage a report comes from. */
public enum ReportType {
  /**
   * Stored with each ReportID and printed before its ID.
   */
  DB_RECORD, FLAT_FILE
}
