package gov.va.research.v3nlp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Sorts a concept into one of the i2b2 2010 categories (problem, treatment, test, or whatever
 * else the model's class lists) with a serialized Weka classifier. Not a unit test: the name
 * says what it categorizes into.
 * <p>
 * The ARFF header names the classifier's inputs in the order of categorize's arguments (text,
 * document type, section categories, semantic groups, previous and next POS tag, best guess),
 * then the class as the last attribute.
 */
public class CategorizeIntoProblemTreatmentTest {

	private final Instances header;
	private final Classifier classifier;

	public CategorizeIntoProblemTreatmentTest(URL arffHeader, URL model) throws Exception {
		try (Reader in = new InputStreamReader(arffHeader.openStream(), StandardCharsets.UTF_8)) {
			header = new Instances(in);
		}
		// classifyInstance needs a class index, and the header keeps the class as its last
		// attribute.
		header.setClassIndex(header.numAttributes() - 1);
		try (InputStream in = model.openStream()) {
			classifier = (Classifier) SerializationHelper.read(in);
		}
	}

	/**
	 * Returns the class value the model predicts for the concept. A null argument, or a value that
	 * a nominal attribute of the header does not list (such as an empty POS tag), is missing; the
	 * semantic groups are joined by spaces.
	 */
	public String categorize(String text, String doctype, String sectionCategories,
			Set<String> semanticGroups, String prevPOS, String nextPOS, String bestGuess)
			throws Exception {
		String[] values = { text, doctype, sectionCategories,
				semanticGroups == null ? null : String.join(" ", semanticGroups),
				prevPOS, nextPOS, bestGuess };
		// A DenseInstance made from a count starts with every value missing, so the class value,
		// which the loop never reaches, stays missing.
		Instance instance = new DenseInstance(header.numAttributes());
		// Without a dataset the instance has no attribute definitions, so the string and nominal
		// indexes below could not be read.
		instance.setDataset(header);
		for (int i = 0; i < values.length; i++) {
			Attribute attribute = header.attribute(i);
			int index = -1;
			if (values[i] != null && attribute.isString()) {
				// the string attribute holds only the current value, so the header does not grow
				attribute.setStringValue(values[i]);
				index = 0;
			} else if (values[i] != null) {
				// indexOfValue gives -1 for a value the attribute does not list, and that value is
				// then set missing.
				index = attribute.indexOfValue(values[i]);
			}
			if (index < 0) {
				instance.setMissing(i);
			} else {
				instance.setValue(i, index);
			}
		}
		// The prediction is the index of a class value, held in a double, so the cast picks the
		// label.
		return header.classAttribute().value((int) classifier.classifyInstance(instance));
	}
}
