package metamap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A stand-in for a MetaMap REST service, not MetaMap: it answers the requests of
 * MetaMapAdapterParameterizedRESTImpl from a concept table file (term|CUI|preferred name|semantic
 * type abbreviations, comma-separated; blank lines and lines starting with # are skipped). For the
 * text parameter it replies, one line per CUI, CUI|preferred name|semantic types for every term
 * of the table found in the text as whole words, ignoring case. The semanticTypes parameter keeps
 * only the concepts with one of those types; termProcessing and semanticGroups are not used.
 * Start: java metamap.MetaMapStandInServer PORT CONCEPT_TABLE
 */
public class MetaMapStandInServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("MetaMap stand-in listening on port " + server.getAddress().getPort());
	}

	/** Serves the table on the port (0 for any free one) until the server is stopped. */
	public static HttpServer start(int port, File conceptTable) throws IOException {
		Map<Pattern, String[]> terms = new LinkedHashMap<Pattern, String[]>();
		for (String line : Files.readAllLines(conceptTable.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				String[] row = line.split("\\|");
				terms.put(Pattern.compile("\\b" + Pattern.quote(row[0]) + "\\b", Pattern.CASE_INSENSITIVE), row);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				String[] kv = param.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String text = params.getOrDefault("text", "");
			List<String> allowed = params.containsKey("semanticTypes")
					? Arrays.asList(params.get("semanticTypes").split(",")) : null;
			// Keyed by CUI, so synonyms found together give one concept.
			Map<String, String> found = new LinkedHashMap<String, String>();
			for (Map.Entry<Pattern, String[]> term : terms.entrySet()) {
				String[] row = term.getValue();
				if (term.getKey().matcher(text).find()
						&& (allowed == null || !Collections.disjoint(Arrays.asList(row[3].split(",")), allowed))) {
					found.put(row[1], row[1] + "|" + row[2] + "|" + row[3] + "\n");
				}
			}
			byte[] reply = String.join("", found.values()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}
}
