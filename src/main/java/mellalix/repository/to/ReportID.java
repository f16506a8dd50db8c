package mellalix.repository.to;

/** Identifies a report within its repository: a record key or a file path. */
public class ReportID {
  private String id;
  private ReportType type;

  public ReportID(String id, ReportType type) {
    this.id = id;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public ReportType getType() {
    return type;
  }

  @Override
  public String toString() {
    // Prints type then ID, so a null type prints as "null".
    return type + ":" + id;
  }
}
