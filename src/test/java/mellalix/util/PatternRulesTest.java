/*
 * Checks the checks made by the Header and ExtendedPattern constructors. Header must refuse an
 * uncompilable pattern, a negative group number and null categories, each with an
 * InitializationException naming the reason. ExtendedPattern must turn a negative group into 0 and
 * a null name into "". It must also ignore null feature values and let PatternSyntaxException out.
 */
package mellalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PatternRulesTest {

  @Test
  public void headerRefusesBadPatternNegativeGroupAndNullCategories() {
    // Each row holds a pattern, a group number as text and categories. The reason at the same
    // index must appear in the message.
    String[][] bad = { { "(unclosed", "1", "blood" }, { "see", "-1", "blood" }, { "see", "1", null } };
    String[] reason = { "compiling", "Capturing group number is invalid", "categories are null" };
    for (int i = 0; i < bad.length; i++) {
      try {
        new Header(bad[i][0], Integer.parseInt(bad[i][1]), bad[i][2]);
        fail("accepted " + bad[i][0]);
      } catch (InitializationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(reason[i]));
      }
    }
  }

  @Test
  public void extendedPatternTurnsNegativeGroupIntoWholeMatchAndDropsNullFeatures() {
    // Group -2 becomes 0, the whole match, and the null name becomes "".
    ExtendedPattern p = new ExtendedPattern("chest (pain)", -2, null);
    assertEquals(0, p.getCaptGroupNum());
    assertEquals("", p.getName());
    // The null value is ignored, so "type" is stored once, with "symptom".
    p.addFeature("type", null);
    p.addFeature("type", "symptom");
    assertEquals(1, p.getFeatureNames().size());
    assertEquals("symptom", p.getFeatureValue("type"));
    // Looking up a null feature name gives null instead of throwing.
    assertEquals(null, p.getFeatureValue(null));
    try {
      // Unlike Header, ExtendedPattern does not wrap the compile error, so PatternSyntaxException
      // is caught directly.
      new ExtendedPattern("(unclosed", 1, "x");
      fail("accepted a bad pattern");
    } catch (java.util.regex.PatternSyntaxException e) {
      // the compile error leaves the constructor
    }
  }
}
