package gov.va.vinci.nlp.dict.comp;

import java.text.Normalizer;

/**
 * Turns text into plain ASCII with \r\n line separators, for the pre-processor.
 */
public class CharacterNormalizer {

	/**
	 * Every line separator (\r\n, \n, \r and the other Unicode ones) becomes \r\n. Other
	 * characters are decomposed and their accents dropped, so "é" gives "e" and "ﬁ" gives "fi"; a
	 * character that still has no ASCII form becomes one space.
	 */
	public String normalize(String text) {
		text = text.replaceAll("\\R", "\r\n");
		text = Normalizer.normalize(text, Normalizer.Form.NFKD);
		text = text.replaceAll("\\p{M}", "");
		return text.replaceAll("[^\\x00-\\x7F]", " ");
	}
}
