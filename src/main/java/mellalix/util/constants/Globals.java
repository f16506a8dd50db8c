package mellalix.util.constants;

/** Constants shared by the MellaLix tools.
 */
public class Globals {

  /** The line separator of report texts. */
  public static final String NEW_LINE = "\r\n";
}
