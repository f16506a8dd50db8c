package gate.opennlp;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Utils;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;

import java.net.URL;
import java.util.List;

/**
 * Part of the stand-ins for GATE's old OpenNLP wrapper, not the real thing: what OpenNlpPOS and
 * OpenNlpChunker share. A language analyser with an annotation set and a model URL, that hands
 * the Tokens of each Sentence of that set, in document order, with their words to its subclass.
 */
public abstract class OpenNlpAnalyser extends AbstractLanguageAnalyser {

	private static final long serialVersionUID = 1L;

	private String annotationSetName;

	private URL model;

	/**
	 * Processes the Tokens of one Sentence; words[i] is the text of tokens.get(i).
	 */
	protected abstract void process(List<Annotation> tokens, String[] words);

	@Override
	public void execute() throws ExecutionException {
		AnnotationSet set = document.getAnnotations(annotationSetName);
		for (Annotation sentence : set.get("Sentence")) {
			List<Annotation> tokens = Utils.inDocumentOrder(Utils.getContainedAnnotations(set, sentence, "Token"));
			String[] words = new String[tokens.size()];
			for (int i = 0; i < words.length; i++) {
				words[i] = Utils.stringFor(document, tokens.get(i));
			}
			process(tokens, words);
		}
	}

	public String getAnnotationSetName() {
		return annotationSetName;
	}

	public void setAnnotationSetName(String annotationSetName) {
		this.annotationSetName = annotationSetName;
	}

	public URL getModel() {
		return model;
	}

	public void setModel(URL model) {
		this.model = model;
	}
}
