package gate.opennlp;

import gate.Annotation;
import gate.Resource;
import gate.creole.ResourceInstantiationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.postag.MutableTagDictionary;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagFormat;
import opennlp.tools.postag.POSTaggerME;

/**
 * A stand-in for GATE's old OpenNLP part-of-speech tagger wrapper, not the real thing: it has
 * only the members its subclass OpenNLPPOSTaggerAdapter calls. A language analyser that tags the
 * Tokens of each Sentence with opennlp-tools' POSTaggerME and puts each Token's Penn Treebank tag
 * in its "category" feature.
 *
 * The model is an OpenNLP POS model file (en-pos-maxent.bin). The dictionary is a plain-text tag
 * dictionary read in the given encoding: one word a line, followed by the tags it may take; these
 * replace the model's own entry for that word.
 */
public class OpenNlpPOS extends OpenNlpAnalyser {

	private static final long serialVersionUID = 1L;

	private URL dictionary;

	private String dictionaryEncoding;

	private POSTaggerME tagger;

	@Override
	public Resource init() throws ResourceInstantiationException {
		try {
			POSModel posModel = new POSModel(getModel());
			MutableTagDictionary tags = (MutableTagDictionary) posModel.getFactory().getTagDictionary();
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(dictionary.openStream(), dictionaryEncoding))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] entry = line.trim().split("\\s+");
					if (entry.length > 1) {
						tags.put(entry[0], Arrays.copyOfRange(entry, 1, entry.length));
					}
				}
			}
			// opennlp-tools 2 turns Penn tags into UD tags unless told otherwise.
			tagger = new POSTaggerME(posModel, POSTagFormat.PENN);
		} catch (IOException e) {
			throw new ResourceInstantiationException(e);
		}
		return this;
	}

	@Override
	protected void process(List<Annotation> tokens, String[] words) {
		String[] tags = tagger.tag(words);
		for (int i = 0; i < tags.length; i++) {
			tokens.get(i).getFeatures().put("category", tags[i]);
		}
	}

	public URL getDictionary() {
		return dictionary;
	}

	public void setDictionary(URL dictionary) {
		this.dictionary = dictionary;
	}

	public String getDictionaryEncoding() {
		return dictionaryEncoding;
	}

	public void setDictionaryEncoding(String dictionaryEncoding) {
		this.dictionaryEncoding = dictionaryEncoding;
	}
}
