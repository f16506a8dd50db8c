package gate.opennlp;

import gate.Annotation;
import gate.Resource;
import gate.creole.ResourceInstantiationException;

import java.io.IOException;
import java.util.List;

import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;

/**
 * A stand-in for GATE's old OpenNLP chunker wrapper, not the real thing: it has only the members
 * its subclass OParser calls. A language analyser that chunks the Tokens of each Sentence with
 * opennlp-tools' ChunkerME, from their words and the Penn Treebank tags in their "category"
 * feature, and puts each Token's chunk tag (B-NP, I-NP, B-VP, O, ...) in its "chunk" feature.
 *
 * The model is an OpenNLP chunker model file (en-chunker.bin).
 */
public class OpenNlpChunker extends OpenNlpAnalyser {

	private static final long serialVersionUID = 1L;

	private ChunkerME chunker;

	@Override
	public Resource init() throws ResourceInstantiationException {
		try {
			chunker = new ChunkerME(new ChunkerModel(getModel()));
		} catch (IOException e) {
			throw new ResourceInstantiationException(e);
		}
		return this;
	}

	@Override
	protected void process(List<Annotation> tokens, String[] words) {
		String[] tags = new String[words.length];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = (String) tokens.get(i).getFeatures().get("category");
		}
		String[] chunks = chunker.chunk(words, tags);
		for (int i = 0; i < chunks.length; i++) {
			tokens.get(i).getFeatures().put("chunk", chunks[i]);
		}
	}
}
