/*
 * Tests XMLConfigParser.getConfigurations. One test reads the all-types.xml resource and checks
 * that each typed value comes back as the matching Java type, nested and list entries included.
 * The other writes small bad documents to a temporary file and expects a ConfigException whose
 * message names the offending part.
 */
package mellalix.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConfigParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesEveryValueTypeIntoItsJavaType() throws Exception {
		List<Configuration> configs = XMLConfigParser.getConfigurations(getClass().getResource("all-types.xml"));
		assertEquals(2, configs.size());
		Configuration c = configs.get(0);
		assertEquals(Integer.valueOf(7), c.getId());
		assertEquals("all|x.Handler|every type|2.1|merge", c.getName() + "|" + c.getClassName() + "|"
				+ c.getDescription() + "|" + c.getVersion() + "|" + c.getMergeStrategy());
		assertEquals(Boolean.TRUE, value(c, "bool"));
		assertEquals(Byte.valueOf((byte) -8), value(c, "b"));
		assertEquals(Short.valueOf((short) 300), value(c, "s"));
		assertEquals(Integer.valueOf(70000), value(c, "i"));
		assertEquals(Long.valueOf(5000000000L), value(c, "l"));
		assertEquals(Float.valueOf(1.5f), value(c, "f"));
		assertEquals(Double.valueOf(2.25), value(c, "d"));
		assertEquals(Character.valueOf('x'), value(c, "c"));
		// The leading space must survive, so string values are not trimmed.
		assertEquals(" two words", value(c, "str"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), value(c, "date"));
		assertEquals(new URL("file:reports/a.txt"), value(c, "url"));
		List<?> list = (List<?>) value(c, "list");
		assertEquals(1, ((Configuration) list.get(0)).getValue());
		assertEquals("v", value((Configuration) list.get(1), "k"));
		assertEquals(3, value(c.getConfiguration("nested"), "inner"));
		// A configuration without those attributes gets an empty merge strategy but a null id.
		assertEquals("", configs.get(1).getMergeStrategy());
		assertEquals(null, configs.get(1).getId());
	}

	@Test
	public void refusesMalformedXmlUnknownTypesAndBadValues() throws Exception {
		// Unclosed XML must be reported with the file name, which assertRefused always sets to
		// all.xml.
		assertRefused("<configurations><configuration></configurations>", "all.xml");
		assertRefused("<configurations><config/></configurations>", "<config>");
		assertRefused(param("Strng", "x"), "Strng");
		assertRefused(param("int", "12a"), "12a");
		assertRefused(param("boolean", "yes"), "yes");
		// 2023 is not a leap year, so the date is rejected rather than rolled over to March 1.
		assertRefused(param("Date", "2023-02-29"), "2023-02-29");
		assertRefused(param("char", "ab"), "ab");
		assertRefused("<configurations><configuration id='one'/></configurations>", "one");
	}

	private static Object value(Configuration c, String name) {
		return c.getConfiguration(name).getValue();
	}

	private static String param(String type, String text) {
		return "<configurations><configuration><configuration name='p' type='" + type + "'>" + text
				+ "</configuration></configuration></configurations>";
	}

	private void assertRefused(String xml, String named) throws Exception {
		// Each call overwrites the same file, so every message check sees only the current
		// document.
		File file = new File(tmp.getRoot(), "all.xml");
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		try {
			XMLConfigParser.getConfigurations(file.toURI().toURL());
			fail("accepted " + xml);
		} catch (ConfigException e) {
			// The message is passed as the failure text so a mismatch shows what the parser
			// actually reported.
			assertTrue(e.getMessage(), e.getMessage().contains(named));
		}
	}
}
