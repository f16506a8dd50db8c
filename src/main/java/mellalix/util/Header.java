package mellalix.util;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**Stores information about a regular expression-based header--a regular 
 * expression for the header, a number of the capturing group (of interest) 
 * within that regular expression as well as the categories that this header is 
 * indicative of.
 *  <p>
 * For example, a header
 * <code>^(see)|(give)|(report\\s+results)|(transfused)|(given)|(receiv.*)$</code> 
 * would have the following information associated with it:
 * <ul>
 *  <li> its regular expression is given above;<br>
 *  <li> its capturing group number is 1, assuming that we are interested in the 
 * first capturing group;<br>
 *  <li> its categories are "blood" and "medication"<br>
 * </ul>
 */
public class Header implements Serializable {

	/**
	 * Pattern is serializable, so a Header is written whole. The fixed UID keeps serialized
	 * headers readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -4400777473848852867L;
	
	private Pattern pattern;   // a regular expression that defines this header
  private int captGroupNum;  // capturing group number
  private String categories; // categories that this header is indicative of
  
  /**Constructor for headers.
   * 
   * @param headerRegExp     a regular expression corresponding to the header's 
   * pattern match
   * @param capturingGroup   the capturing group number of interest
   * @param categories       the categories that this header is indicative of
   * @throws InitializationException if <code>headerRegExp</code> is null or 
   * invalid, <code>capturingGroup</code> is negative or 
   * <code>categories</code> is null
   */
  public Header(String headerRegExp, int capturingGroup, String categories) 
      throws InitializationException {
    // The setters run in this order and each throws on bad input. The first invalid argument stops
    // construction, and no partly set Header is returned.
    setHeader(headerRegExp);
    setCaptGroupNum(capturingGroup);
    setCategories(categories);
  }

  /**
   * Return this header's regular expression.
   * @return this header's regular expression.
   */
	public Pattern getPattern() {
		return pattern;
	}

  /**Set this header's capturing group number.
   * 
   * @param captGroupNum The captGroupNum to set.
   * @throws InitializationException if <code>captGroupNum</code> is smaller than 
   * 0
   */
  private void setCaptGroupNum(int captGroupNum) throws InitializationException {
  	// Zero is accepted and means the whole match. The number is not checked against the pattern's
  	// group count, so a too-large value only fails when a matcher asks for that group.
  	if (captGroupNum < 0) 
  		throw new InitializationException(
  				"Capturing group number is invalid: " + captGroupNum + 
  				"; it must be positive.");
    this.captGroupNum = captGroupNum;
  }
  
  /**Returns the capturing group number for this header.
   * 
   * @return the captGroupNum
   */
  public int getCaptGroupNum() {
    return captGroupNum;
  }

  /**Set the header's regular expression.
   * 
   * @param headerRegExp The header to set.
   * @throws InitializationException if <code>headerRegExp</code> is null or 
   * cannot be compiled
   */
  private void setHeader(String headerRegExp) 
                                     throws InitializationException {
  	// Checked here so that a null yields InitializationException instead of the
  	// NullPointerException Pattern.compile would throw.
  	if (headerRegExp == null)
  		throw new InitializationException("Header regular expression is null.");
  	try {
			pattern = Pattern.compile(headerRegExp);
		} catch (PatternSyntaxException e) {
			// The syntax error is kept as the cause, so its position and description stay
			// available.
			throw new InitializationException(
					"Error compiling the header regular expression: " + 
					e.getMessage(), e);				
		}
  }

  /**
   * Return the regular expression this header is based on.
   * @return the regular expression this header is based on.
   */  
  public String getHeader() {
  	if (pattern == null) return null;
    return pattern.pattern();
  }
  
	/**Set this header's categories--the categories that this header is 
	 * indicative of.
	 * 
	 * @param categories  the character-separated list of these categories --for 
	 * example, "blood; transfusion".
	 * @throws InitializationException if <code>categories</code> is null
	 */
  private void setCategories(String categories) 
      throws InitializationException {
  	// Stored as given: not split, trimmed or checked for emptiness.
  	if (categories == null)
  		throw new InitializationException("Header categories are null.");
    this.categories = categories;
  }

  /**
   * Returns this header's categories--the categories that this header is 
   * indicative of.
   * 
   * @return the categories that this header is indicative of.
   */
  public String getCategories() {
    return categories;
  }

}
