/*
 * Serializes each document as GATE XML into a file under a directory given as a URL. The directory
 * is turned into a File and checked lazily: runtimeInit runs on the first execute, and reset or a
 * new outputDirectory clears the flag so the next execute checks again. Each execute writes either
 * the whole document or, when a set name is given, only that set's annotations.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.Document;
import gate.corpora.DocumentStaxUtils;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes each document's XML to outdir as its name plus the extension, replacing any file already
 * there.
 */
@CreoleResource(name = "v3NLP GATE XML Writer", comment = "Writes annotated documents in GATE XML format")
public class GATEXMLWriter extends AbstractLanguageAnalyser {

	private static final long serialVersionUID = -795274852207409229L;

	private String annotationSetName;
	private URL outputDirectory;
	private String extension;

	/**
	 * Stays false until runtimeInit succeeds. A failed check leaves it false, so the next execute
	 * checks the directory again.
	 */
	private boolean runtimeInitialized;
	private File outdir;

	public GATEXMLWriter() {
		reset();
	}

	@Optional
	@RunTime
	@CreoleParameter(comment="The name of the annotation set to output (output everything if empty).")
	public synchronized void setAnnotationSetName(String name) {
		this.annotationSetName = name;
	}

	public synchronized String getAnnotationSetName() {
		return annotationSetName;
	}


	@RunTime
	@CreoleParameter(comment="The directory where output will be written.")
	public void setOutputDirectory(URL outputDirectory) {
		this.outputDirectory = outputDirectory;
		// Forces the new directory to be resolved and checked on the next execute. A new extension
		// needs no such step because it is read per document.
		runtimeInitialized = false;
	}

	public URL getOutputDirectory() {
		return outputDirectory;
	}
	
	@RunTime
	@CreoleParameter(comment="The extension to use for output files, including the . if one is desired.")
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getExtension() {
		return extension;
	}

	public synchronized void reset() {
		runtimeInitialized = false;
	}

	public synchronized void runtimeInit() throws ExecutionException {
		// Create and check the destination directory
		try {
			// Spaces are encoded so that URI parsing accepts a URL such as file:/data/my out,
			// which is read as file:/data/my%20out. new File(URI) accepts only absolute file:
			// URIs.
			outdir = new File(new URI(outputDirectory.toString().replaceAll(" ", "%20")));
		} catch (URISyntaxException e) {
			throw new ExecutionException(e);
		}

		// mkdir creates only the last directory level, so the parent must already exist.
		if(!outdir.exists() && !outdir.mkdir()) {
			throw new ExecutionException("Directory does not exist and cannot be created: " + outdir.toString());
		} else if (!outdir.isDirectory()) {
			throw new ExecutionException("Directory does not exist: " + outdir.toString());
		} else if(!outdir.canWrite()) {
			throw new ExecutionException("Directory is not writable: " + outdir.toString());
		}

		runtimeInitialized = true;
	}


	@Override
	public synchronized void execute() throws ExecutionException {
		Document doc = this.getDocument();

		if (doc == null) {
			throw new ExecutionException("Document is null");
		}

		if (!runtimeInitialized) {
			runtimeInit();
		}

		// By default the output covers the whole document with all of its annotation sets.
		String docString = doc.toXml();
		// With a set named, the XML holds that set's annotations only.
		if (annotationSetName != null && annotationSetName.length() > 0) {
			StringWriter sw = new StringWriter();
			try {
				XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
				xsw.writeStartDocument("1.0");
				DocumentStaxUtils.writeDocument(doc, Collections.singletonMap(annotationSetName,
						(Collection<Annotation>) doc.getAnnotations(annotationSetName)), xsw, "");
				// The stream writer is finished before the buffer is read into docString.
				xsw.close();
			} catch (XMLStreamException e) {
				throw new ExecutionException(e);
			}
			docString = sw.toString();
		}

		// The file name is the document name with the extension appended as given, so "note1" and
		// ".xml" give note1.xml. FileWriter uses the platform default charset.
		File out = new File(outdir, doc.getName() + extension);
		try (FileWriter fw = new FileWriter(out)) {
			fw.write(docString);
		} catch (IOException e) {
			throw new ExecutionException(e);
		}
	}
}
