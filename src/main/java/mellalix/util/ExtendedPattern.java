package mellalix.util;

import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Pattern;

/**<code>ExtendedPattern</code> class stores an extended regular expression
 * pattern; apart from the pattern itself, this class stores the capturing
 * group number of interest, the name of this extended pattern as well as
 * other features specific to the category of documents which to be searched
 * with this pattern.
 */
public class ExtendedPattern {

	private static final String EMPTY_STRING = "";
	
  private Pattern pattern;  //the search pattern
  private int captGroupNum; //the number of the capturing group of interest
  private String name;      //the name of this extended matching pattern
	//the "features" corresponding to this extended matching pattern
  private Hashtable<Object, Object> features;

  /**Constructor.
   * 
   * @param pattern        the regular expression of this extended pattern.
   * @param capturingGroup the capturing group that we are interested in.
   * @param name           the name of this extended pattern (e.g., "org" or 
   * "person").
   */
  public ExtendedPattern(String pattern, int capturingGroup, String name) {
    // Hashtable rejects null keys and values, which is why the feature accessors below filter
    // nulls. With capacity 131 and load factor 0.75, the table first grows after about 98 features
    // (131 × 0.75 = 98.25).
    features = new Hashtable<Object, Object>(131,.75f);
    setPattern(pattern);
    setCaptGroupNum(capturingGroup);
    setName(name);
  }

  /**Set the main pattern matching expression.
   * 
   * @param pattern The pattern to set.
   */
  private void setPattern(String pattern) {
    // An invalid or null expression makes Pattern.compile throw an unchecked exception, which
    // leaves the constructor, so no ExtendedPattern is created.
    this.pattern = Pattern.compile(pattern);
  }

  /**Return this extended pattern's main pattern matching expression.
   * 
   * @return the pattern
   */
  public Pattern getPattern() {
    return pattern;
  }

  /**Set the capturing group number of this extended pattern matching 
   * expression. A negative number is replaced by 0.
   * 
   * @param capturingGroup The captGroupNum to set.
   */
  private void setCaptGroupNum(int capturingGroup) {
  	// Group 0 is the whole match, so a negative number such as -2 selects the entire matched text.
  	if (capturingGroup < 0) captGroupNum = 0;
  	else  captGroupNum = capturingGroup;
  }

  /**Returns the capturing group number for this extended pattern.
   * 
   * @return the captGroupNum
   */
  public int getCaptGroupNum() {
    return captGroupNum;
  }

  /**Set the name of this extended pattern.
   * 
   * @param name the name of this extended pattern
   */
  private void setName(String name) {
  	// Null becomes an empty name, so getName never returns null.
  	if (name != null) this.name = name;
  	else this.name = EMPTY_STRING;
  }
  
  /**Returns the name of this extended pattern--e.g., "org" or "person".
   * 
   * @return the name of this extended pattern
   */
  public String getName() {
  	return name;
  }

  /**Returns the set of all feature names for this extended pattern.
   * 
   * @return the features' names
   */
  public Set<Object> getFeatureNames() {
  	// The key set is a live view of the table. Later additions and resetFeatures show through it,
  	// and removing a key from it removes that feature.
  	return features.keySet();
  }
  
  /**Returns the value of the specified extended pattern feature.
   * 
   * @param feature the feature whose value we are interested in
   * @return        the value of this feature
   */
  public Object getFeatureValue(Object feature) {
  	// Hashtable.get throws on a null key. This returns null instead, the same result as for an
  	// unknown feature.
  	if (feature != null) return features.get(feature);
  	else return null;
  }
  
	/**removes all features
	 * associated with this extended pattern
	 * 
	 *@return the number of features cleared from this pattern's 
	 * HashTable 
	 */
	public int resetFeatures(){
		// The size must be read before clear(), which would make it 0.
		int size = features.size();
		features.clear();
		return size;
	}
  
  /**Adds the specified feature and its value to this extended pattern's features
   * table. If either parameter is null, the feature-value pair is not added to 
   * the table.
   * 
   * @param feature
   * @param value
   */
  public void addFeature(Object feature, Object value) {
  	// Hashtable.put would throw on a null, so such pairs are dropped silently. Adding an existing
  	// feature replaces its value.
  	if ((feature != null) && (value != null)) features.put(feature, value);
    
  }
}
