/*
 * Replaces each document's text with the output of CharacterNormalizer. A throwaway document is
 * built from the normalized string to get a DocumentContent, which is set on the current document,
 * and the throwaway is then deleted. The normalizer is created on the first execute after init or
 * reInit and reused for later documents.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Document;
import gate.DocumentContent;
import gate.Factory;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleResource;

import gov.va.research.v3nlp.common.util.Util;
import gov.va.vinci.nlp.dict.comp.CharacterNormalizer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Logger;

@CreoleResource(name = "v3NLP Pre-Processor", 
		comment = "Normalizes line separators to \r\n and converts all characters to ASCII")
public class PreProcessor extends AbstractLanguageAnalyser {

	private static final long serialVersionUID = -5025794215144913698L;
	private static final Logger LOG = 
		Logger.getLogger(Util.getRuntimeClass().getName());
	
	private boolean runtimeInitialized = false;
	
	private CharacterNormalizer characterNormalizer;

	@Override
	public Resource init() throws ResourceInstantiationException {
		runtimeInitialized = false;
		return super.init();
	}
	

	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}

	/**
	 * Creating the normalizer is the only setup; a failure here reaches the caller as an
	 * ExecutionException from execute.
	 */
	public void runtimeInit() throws IOException, URISyntaxException {
		characterNormalizer = new CharacterNormalizer();
		runtimeInitialized = true;
	}
		
	@Override
	public void execute() throws ExecutionException {
		if (runtimeInitialized == false) {
			try {
				runtimeInit();
			}
			catch (Exception ex) {
				throw new ExecutionException(ex);
			}
		}
		String docText = getDocument().getContent().toString();
		docText = characterNormalizer.normalize(docText);
		try {
			// If Factory.newDocument fails, the error becomes an ExecutionException and the
			// current document keeps its original content.
			Document normalized = Factory.newDocument(docText);
			DocumentContent newContent = normalized.getContent();
			getDocument().setContent(newContent);
			// The document made only for its content leaves the CREOLE register again.
			Factory.deleteResource(normalized);
		} catch (ResourceInstantiationException e) {
			throw new ExecutionException(e);
		}
		
	}

}
