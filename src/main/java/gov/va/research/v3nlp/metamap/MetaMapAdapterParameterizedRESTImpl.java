package gov.va.research.v3nlp.metamap;

import gate.Factory;
import gate.FeatureMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Asks a MetaMap REST service for the concepts of a text with one GET request: the text and the
 * options go as the URL parameters text, termProcessing, semanticTypes and semanticGroups (lists
 * comma-separated; unset options are left out). The reply is plain UTF-8 text, one concept a
 * line: CUI|preferred name|semantic type abbreviations, comma-separated. Each semantic type is
 * put in its UMLS semantic group through SemanticTypes.txt (abbreviation|TUI|name) and
 * SemGroups.txt (group|group name|TUI|type name); when semantic groups are given, only the
 * concepts with a type in one of them are kept.
 */
public class MetaMapAdapterParameterizedRESTImpl implements MetaMapAdapter {

	private URI uri;
	private String query;
	private List<String> semanticGroups;
	private final Map<String, String> groupOfSemanticType = new HashMap<String, String>();

	@Override
	public void init(String url, Boolean termProcessing, List<String> semanticTypes,
			List<String> semanticGroups) throws URISyntaxException, IOException {
		this.uri = new URI(url);
		this.semanticGroups = semanticGroups;
		StringBuilder q = new StringBuilder();
		if (termProcessing != null) {
			// Each option starts with '&' because getConcepts appends the query after "?text=...".
			q.append("&termProcessing=").append(termProcessing);
		}
		if (semanticTypes != null && !semanticTypes.isEmpty()) {
			// The list is joined before encoding, so its commas are sent as %2C.
			q.append("&semanticTypes=").append(encode(String.join(",", semanticTypes)));
		}
		if (semanticGroups != null && !semanticGroups.isEmpty()) {
			q.append("&semanticGroups=").append(encode(String.join(",", semanticGroups)));
		}
		query = q.toString();

		Map<String, String> groupOfTUI = new HashMap<String, String>();
		for (String[] row : readTable("SemGroups.txt")) {
			// Maps TUI (column 3) to group (column 1). A TUI listed twice keeps the last group.
			groupOfTUI.put(row[2], row[0]);
		}
		for (String[] row : readTable("SemanticTypes.txt")) {
			// A type whose TUI is missing from SemGroups.txt maps to null, and getConcepts skips
			// it.
			groupOfSemanticType.put(row[0], groupOfTUI.get(row[1]));
		}
	}

	@Override
	public List<FeatureMap> getConcepts(String text) throws IOException {
		// URLEncoder uses form encoding, so a space in the text is sent as '+'.
		HttpURLConnection conn = (HttpURLConnection) URI.create(uri + "?text=" + encode(text) + query)
				.toURL().openConnection();
		List<FeatureMap> concepts = new ArrayList<FeatureMap>();
		try {
			// A refused connection or an error status fails here with its reason.
			for (String[] row : read(conn.getInputStream())) {
				// A reply line with fewer than three fields throws ArrayIndexOutOfBoundsException
				// here.
				List<String> semtypes = Arrays.asList(row[2].split(","));
				// A TreeSet sorts the groups and drops duplicates, so two types of the same group
				// give one entry.
				Set<String> semgroups = new TreeSet<String>();
				for (String semtype : semtypes) {
					// A type missing from the tables has no group.
					if (groupOfSemanticType.get(semtype) != null) {
						semgroups.add(groupOfSemanticType.get(semtype));
					}
				}
				// With no group filter every concept is kept. Otherwise a concept needs at least
				// one group in the filter, so one with no known group is dropped.
				if (semanticGroups == null || semanticGroups.isEmpty()
						|| !Collections.disjoint(semgroups, semanticGroups)) {
					FeatureMap fm = Factory.newFeatureMap();
					fm.put("cui", row[0]);
					fm.put("preferred_name", row[1]);
					// Arrays.asList is fixed-size, so the feature gets a modifiable copy.
					fm.put("semantic_type", new ArrayList<String>(semtypes));
					fm.put("semantic_group", semgroups);
					concepts.add(fm);
				}
			}
		} finally {
			// Runs whether the read succeeds or throws.
			conn.disconnect();
		}
		return concepts;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private List<String[]> readTable(String name) throws IOException {
		// The name is resolved in this class's package on the class path.
		return read(MetaMapAdapterParameterizedRESTImpl.class.getResourceAsStream(name));
	}

	/** The non-blank lines of a UTF-8 stream, split at '|'. */
	private static List<String[]> read(InputStream in) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		// Closing the reader also closes the given stream, including the HTTP response stream.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.trim().length() > 0) {
					// split drops trailing empty fields, so "C0001|name|" gives two fields, not
					// three.
					rows.add(line.split("\\|"));
				}
			}
		}
		return rows;
	}
}
