/*
 * Parses a rules XML into Rule objects, one for each rule element in document order. Both public
 * read methods wrap their source in an InputSource and pass a label used in error messages. Parse,
 * I/O and parser-setup failures become RuleLoadingException. The Rule constructor validates each
 * rule, so the first invalid rule ends the read with RuleValidationException and no rules are
 * returned.
 */
package mellalix.gate.regex;

import mellalix.gate.regex.util.RuleLoadingException;
import mellalix.gate.regex.util.RuleValidationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads ConceptFinder rules from their XML form, in document order:
 * <pre>
 * &lt;rules&gt;
 *   &lt;rule name="blood pressure" type="vital sign" group="1"&gt;
 *     &lt;pattern&gt;\bBP:?\s*(\d{2,3}/\d{2,3})&lt;/pattern&gt;
 *     &lt;feature name="unit"&gt;mmHg&lt;/feature&gt;
 *   &lt;/rule&gt;
 * &lt;/rules&gt;
 * </pre>
 * The group attribute may be left out for the whole match (group 0); type and features are
 * optional.
 */
public class RuleFactory {

	public static List<Rule> read(String xml) throws RuleLoadingException, RuleValidationException {
		return read(new InputSource(new StringReader(xml)), "the rules XML");
	}

	/**
	 * The URL string serves as the parser's system ID, so the parser opens it itself.
	 */
	public static List<Rule> read(URL url) throws RuleLoadingException, RuleValidationException {
		return read(new InputSource(url.toString()), url.toString());
	}

	private static List<Rule> read(InputSource source, String origin)
			throws RuleLoadingException, RuleValidationException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new RuleLoadingException("Cannot read rules from " + origin + ": " + e.getMessage(), e);
		}
		List<Rule> rules = new ArrayList<Rule>();
		// This matches rule elements at any depth, not only children of the root.
		NodeList ruleElements = doc.getElementsByTagName("rule");
		for( int i = 0; i < ruleElements.getLength(); i++ ) {
			Element rule = (Element) ruleElements.item(i);
			// A missing name attribute reads as an empty string, which Rule rejects.
			String name = rule.getAttribute("name");
			NodeList patterns = rule.getElementsByTagName("pattern");
			// Only the first pattern element counts; with none, the null pattern is rejected by
			// Rule.
			String pattern = patterns.getLength() == 0 ? null : patterns.item(0).getTextContent().trim();
			String type = rule.hasAttribute("type") ? rule.getAttribute("type") : null;
			int group = 0;
			if( rule.hasAttribute("group") ) {
				try {
					// Only the number format is checked here; Rule checks that the group exists in
					// the pattern.
					group = Integer.parseInt(rule.getAttribute("group").trim());
				} catch (NumberFormatException e) {
					throw new RuleValidationException("Rule '" + name + "' has a group that is not a number: "
							+ rule.getAttribute("group"), e);
				}
			}
			Map<String, String> features = new LinkedHashMap<String, String>();
			NodeList featureElements = rule.getElementsByTagName("feature");
			for( int j = 0; j < featureElements.getLength(); j++ ) {
				Element feature = (Element) featureElements.item(j);
				// If a feature name repeats, the last value wins but keeps the first one's
				// position.
				features.put(feature.getAttribute("name"), feature.getTextContent().trim());
			}
			rules.add(new Rule(name, type, pattern, group, features));
		}
		return rules;
	}
}
