package mellalix.util.config;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the <code>Configuration</code>s of an XML configuration file. The root
 * element <code>&lt;configurations&gt;</code> holds one
 * <code>&lt;configuration&gt;</code> element for each configuration, in order:
 * <pre>
 * &lt;configurations&gt;
 *   &lt;configuration id="1" name="sample" class="mellalix.util.config.SampleHandler1"
 *       description="..." version="1.0" mergeStrategy="merge"&gt;
 *     &lt;configuration name="INIT_METHOD" type="String"&gt;init&lt;/configuration&gt;
 *     &lt;configuration name="files" type="list"&gt;
 *       &lt;configuration type="URL"&gt;file:reports/a.txt&lt;/configuration&gt;
 *     &lt;/configuration&gt;
 *     &lt;configuration name="limits"&gt;
 *       &lt;configuration name="max" type="int"&gt;10&lt;/configuration&gt;
 *     &lt;/configuration&gt;
 *   &lt;/configuration&gt;
 * &lt;/configurations&gt;
 * </pre>
 * Every attribute may be left out (an absent one is <code>null</code>, an
 * absent merge strategy is empty). A <code>&lt;configuration&gt;</code> nested
 * in another is the parameter of that name. Without a <code>type</code> it
 * holds parameters of its own; with a <code>type</code> it holds a value: its
 * text, taken as it stands, for the types <code>boolean</code> (true or false),
 * <code>byte</code>, <code>short</code>, <code>int</code>, <code>long</code>,
 * <code>float</code>, <code>double</code>, <code>char</code> (one character),
 * <code>String</code>, <code>Date</code> (yyyy-MM-dd) and <code>URL</code>; for
 * the type <code>list</code> its nested <code>&lt;configuration&gt;</code>
 * elements, as a <code>List</code> of <code>Configuration</code>s. Type names
 * are not case-sensitive.
 */
public class XMLConfigParser {

	private static final String CONFIGURATION = "configuration";

	/**
	 * Parses the configurations of the XML file at the given URL.
	 * 
	 * @param url the URL of the configuration file
	 * @return the configurations, in the order of the file
	 * @throws ConfigException if the file cannot be read or is not well-formed,
	 * an element is not a configuration, a type is unknown or a value (or an id)
	 * does not parse as its type
	 */
	public static List<Configuration> getConfigurations(URL url) 
	throws ConfigException {
		Element root;
		// The stream is closed whether parsing succeeds or fails. The URL's external form is
		// passed as the system id, so relative references inside the file resolve against it.
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in, url.toExternalForm()).getDocumentElement();
		} catch (Exception e) {
			throw new ConfigException(
					"Cannot read the XML configuration " + url + ": " + e.getMessage(), e);
		}
		if (!root.getTagName().equals("configurations"))
			throw new ConfigException("The root element is <" + root.getTagName() +
					">, not <configurations>");
		// A root with no configuration children gives an empty list.
		return readChildren(root);
	}

	/**
	 * Reads the <code>&lt;configuration&gt;</code> child elements of an element.
	 */
	private static List<Configuration> readChildren(Element parent) 
	throws ConfigException {
		List<Configuration> configs = new ArrayList<Configuration>();
		// Text, comments and whitespace between elements are skipped. The rest are kept in file
		// order.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			if (!e.getTagName().equals(CONFIGURATION))
				throw new ConfigException("Unexpected element <" + e.getTagName() + 
						"> in <" + parent.getTagName() + ">, expected <" + CONFIGURATION + ">");
			configs.add(read(e));
		}
		return configs;
	}

	/**
	 * Reads one <code>&lt;configuration&gt;</code> element with its parameters
	 * or its value.
	 */
	private static Configuration read(Element e) throws ConfigException {
		String name = attribute(e, "name");
		String id = attribute(e, "id");
		Integer intId = null;
		// An absent id stays null. A present one must parse as an int, so 12 or -3 pass and 1.5
		// fails.
		if (id != null) {
			try {
				intId = Integer.valueOf(id);
			} catch (NumberFormatException ex) {
				throw new ConfigException("The id '" + id + "' of configuration '" + 
						name + "' is not an integer");
			}
		}
		// DOM getAttribute gives an empty string, not null, for a missing mergeStrategy. This is
		// why an absent merge strategy is empty rather than null.
		Configuration config = new Configuration(intId, name, 
				attribute(e, "class"), attribute(e, "description"), 
				attribute(e, "version"), e.getAttribute("mergeStrategy"));
		String type = attribute(e, "type");
		// A typed element is a leaf. Its children are read as configurations only for type list;
		// otherwise only its text is used.
		if (type != null) {
			config.setValue(value(type, e, name));
			return config;
		}
		// Parameters need a name because they are stored by it. Elements inside a list are read
		// without this check, so they may be unnamed.
		for (Configuration param : readChildren(e)) {
			if (param.getName() == null)
				throw new ConfigException("A parameter of configuration '" + name + 
						"' has no name");
			config.setConfiguration(param.getName(), param);
		}
		return config;
	}

	/**
	 * Returns the value of a typed element as an object of its type.
	 */
	private static Object value(String type, Element e, String name) 
	throws ConfigException {
		// All descendant text, untrimmed, so " 10" with a space fails as int, while a String keeps
		// its spaces.
		String text = e.getTextContent();
		try {
			switch (type.toLowerCase()) {
			case "boolean":
				// Boolean.valueOf alone would turn any other text into false. Only true or false,
				// in any case, are accepted here.
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
					return Boolean.valueOf(text);
				break;
			case "byte":
				// Out-of-range text such as 200 for byte throws NumberFormatException and is
				// reported below as a wrong value.
				return Byte.valueOf(text);
			case "short":
				return Short.valueOf(text);
			case "int":
				return Integer.valueOf(text);
			case "long":
				return Long.valueOf(text);
			case "float":
				// Float and Double also accept surrounding whitespace and forms like 1e3 or NaN,
				// unlike the integer types.
				return Float.valueOf(text);
			case "double":
				return Double.valueOf(text);
			case "char":
				if (text.length() == 1)
					return text.charAt(0);
				break;
			case "string":
				return text;
			case "date":
				// A new format on every call, because SimpleDateFormat keeps mutable state.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// Non-lenient, so a month of 13 or a day of 32 fails instead of rolling over into
				// the next month.
				format.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(text, pos);
				// This parse overload returns null instead of throwing. Requiring the index to
				// reach the end rejects any text after the date.
				if (date != null && pos.getIndex() == text.length())
					return date;
				break;
			case "url":
				// Bad syntax or an unknown protocol throws MalformedURLException, which is caught
				// below.
				return new URL(text);
			case "list":
				// List items are read like any configuration, so each may have its own type or
				// nested parameters.
				return readChildren(e);
			default:
				// ConfigException is not among the caught types, so this message escapes the try
				// unchanged.
				throw new ConfigException("Unknown type '" + type + "' of parameter '" + 
						name + "'");
			}
		} catch (NumberFormatException | MalformedURLException ex) {
			// falls through to the message below
		}
		// Reached by every value that does not fit its type, both through the breaks above and
		// through the caught parse exceptions.
		throw new ConfigException("The value '" + text + "' of parameter '" + name + 
				"' is not of type " + type);
	}

	/**
	 * Returns an attribute's value, or <code>null</code> if it is absent.
	 */
	private static String attribute(Element e, String name) {
		// Checked separately because getAttribute cannot tell an absent attribute from an empty
		// one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
