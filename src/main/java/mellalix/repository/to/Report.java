package mellalix.repository.to;

/** A report: its ID and its text. */
public class Report {
  private ReportID id;
  private String text;

  /**
   * The id and text are stored as given, null included.
   */
  public Report(ReportID id, String text) {
    this.id = id;
    this.text = text;
  }

  public ReportID getId() {
    return id;
  }

  public String getText() {
    return text;
  }
}
