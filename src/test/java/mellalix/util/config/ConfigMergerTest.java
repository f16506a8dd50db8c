/*
 * Merges the first configuration of config/local.xml over that of config/base.xml with
 * ConfigMerger. With the override's merge strategy in place, the merge keeps a class name,
 * replaces scalar values, concatenates lists and combines nested parameters. When the override's
 * strategy is set to null, the override replaces the base outright.
 */
package mellalix.util.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigMergerTest {

	@Test
	public void mergeStrategyReplacesValuesAppendsListsAndMergesParameters() throws Exception {
		// first() takes index 0 of what XMLConfigParser reads from each file.
		Configuration merged = ConfigMerger.merge(first("config/base.xml"), first("config/local.xml"));
		assertEquals("mellalix.util.config.SampleHandler1", merged.getClassName());
		// assertEquals boxes the literal, so the merged value must be the Integer 4.
		assertEquals(4, merged.getConfiguration("threads").getValue());
		List<String> sections = new ArrayList<String>();
		// Each list entry is a Configuration whose value is the section name. After the merge
		// there are three entries, in this order.
		for (Object entry : (List<?>) merged.getConfiguration("sections").getValue())
			sections.add((String) ((Configuration) entry).getValue());
		assertEquals(Arrays.asList("HISTORY", "ASSESSMENT", "PLAN"), sections);
		Configuration database = merged.getConfiguration("database");
		// The nested "database" configuration holds both url and user after the merge.
		assertEquals("jdbc:mariadb://127.0.0.1:3306/v3nlp", database.getConfiguration("url").getValue());
		assertEquals("nlp", database.getConfiguration("user").getValue());
	}

	@Test
	public void withoutMergeStrategyTheOverrideReplacesTheBase() throws Exception {
		Configuration base = first("config/base.xml");
		Configuration override = first("config/local.xml");
		// With no merge strategy, ConfigMerger must let the override win wholesale.
		override.setMergeStrategy(null);
		Configuration merged = ConfigMerger.merge(base, override);
		// The class name is now null, unlike the first test's merge, where it kept a value.
		assertEquals(null, merged.getClassName());
		assertEquals(Arrays.asList("database", "sections", "threads"), merged.getParameterNames());
		// "sections" keeps a single entry and "database" a single parameter, so nothing is
		// combined with the base.
		assertEquals(1, ((List<?>) merged.getConfiguration("sections").getValue()).size());
		assertEquals(1, merged.getConfiguration("database").getParameterNames().size());
	}

	private static Configuration first(String path) throws Exception {
		return XMLConfigParser.getConfigurations(new File(path).toURI().toURL()).get(0);
	}
}
