package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import gov.va.research.v3nlp.util.DictUtil;

import mellalix.util.OffsetComparator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Writes annotations in i2b2 format, one annotation per line:
 * annotationType=&quot;coveredText&quot; line:word
 * line:word||feature1=&quot;feature1Value&quot;||...
 * Line breaks in the covered text are replaced with spaces and double quotes
 * with apostrophes.
 */
@CreoleResource(name = "v3NLP I2B2 Writer", comment = "Writes annotations in i2b2 format")
public class I2B2Writer extends AbstractLanguageAnalyser {
    private static final long serialVersionUID = -795274852207409229L;
    private static final Logger LOG = Logger.getLogger(I2B2Writer.class
	    .getName());

    // Config parameters
    private String inputASname; // annot set to process
    private AnnotationSet inputAnnSet;
    private String inputAnnotationType; // type to write i2b2 format
    private String outputAnnotationType; // Assigned to input annotations in
                                         // output
    private List<String> featureTypes; // features to include in output; if
                                       // empty then all features
    private URL outputDirectory; // directory for output
    private String extension; // extension for output files

    private boolean initialized;
    private File outdir;

    /** Creates an instance */
    public I2B2Writer() {
	// Starts uninitialized so the first execute() resolves the output directory.
	reset();
    }

    @RunTime
    @Optional
    @CreoleParameter(comment = "The name of the annotation set to process")
    public synchronized void setInputASname(String name) {
	inputASname = name;
	initialized = false;
    }

    public synchronized String getInputASname() {
	return inputASname;
    }

    /**
     * Sets the annotation type to write out in i2b2 format
     * 
     * @param inputAnnotationType
     *            annotation type name
     */
    @RunTime
    @CreoleParameter(comment = "The annotation type to read.  This will be the annotation used to generate the line/word offsets")
    public void setInputAnnotationType(String inputAnnotationType) {
	this.inputAnnotationType = inputAnnotationType;
    }

    public String getInputAnnotationType() {
	return inputAnnotationType;
    }

    /**
     * If defined, the output annotation type to use for
     * <code>inputAnnotationType</code>, or the inputAnnotationType if not set.
     * 
     * @param outputAnnotationType
     *            the output annotation type
     */
    @RunTime
    @Optional
    @CreoleParameter(comment = "Rename the input annotation type to this annotation type on output")
    public void setOutputAnnotationType(String outputAnnotationType) {
	this.outputAnnotationType = outputAnnotationType;
    }

    public String getOutputAnnotationType() {
	return outputAnnotationType;
    }

    /**
     * If defined, then only features having one of these names are included in
     * the output otherwise all features are included
     * 
     * @param featureTypes
     *            the feature names to include
     */
    @RunTime
    @Optional
    @CreoleParameter(comment = "The feature types to include in the output.  If not set then all features will be included.")
    public void setFeatureTypes(List<String> featureTypes) {
	this.featureTypes = featureTypes;
    }

    public List<String> getFeatureTypes() {
	return featureTypes;
    }

    /**
     * Sets the directory to write files to
     * 
     * @param outputDirectory
     *            the directory
     */
    @RunTime
    @CreoleParameter(comment = "The directory where output will be written.")
    public void setOutputDirectory(URL outputDirectory) {
	this.outputDirectory = outputDirectory;
	initialized = false;
    }

    public URL getOutputDirectory() {
	return outputDirectory;
    }

    /**
     * Sets the file extension for output files.
     * 
     * @param extension
     *            the extension
     */
    @RunTime
    @CreoleParameter(comment = "The extension to use for output files, including the . if one is desired.")
    public void setExtension(String extension) {
	this.extension = extension;
    }

    public String getExtension() {
	return extension;
    }

    public synchronized void reset() {
	initialized = false;
    }

    /** Resolves and checks the output directory */
    public synchronized void initialize() throws ExecutionException {
	try {
	    // Spaces are escaped first so an output directory whose path contains spaces still parses
	    // as a URI. Any other illegal character still fails and surfaces as an ExecutionException.
	    // new File(URI) also needs an absolute file: URI.
	    outdir = new File(new URI(outputDirectory.toString().replaceAll(
		    " ", "%20")));
	} catch (URISyntaxException e) {
	    throw new ExecutionException(e);
	}

	if (!outdir.isDirectory()) {
	    throw new ExecutionException("Directory does not exist: "
		    + outdir.toString());
	}

	if (!outdir.canWrite()) {
	    throw new ExecutionException("Directory is not writable: "
		    + outdir.toString());
	}

	initialized = true;
    }

    public synchronized void execute() throws ExecutionException {
	Document doc = getDocument();
	if (doc == null)
	    return;

	String content = doc.getContent().toString();
	// Documents that are empty or only whitespace produce no output file at all.
	if (content == null || content.trim().length() == 0)
	    return;

	// A null or empty set name selects the default annotation set.
	if (inputASname == null || inputASname.length() == 0) {
	    inputAnnSet = doc.getAnnotations();
	} else {
	    inputAnnSet = doc.getAnnotations(inputASname);
	}

	// The directory is resolved lazily on the first document, after the input set is chosen.
	if (!initialized) {
	    initialize();
	}

	// Calc line/word offsets
	String doctext = doc.getContent().toString();
	Reader reader = new StringReader(doctext);
	Map<Integer[], Integer[]> lwoMap = null;
	try {
	    // The line/word map is built once per document and reused for every annotation below.
	    lwoMap = DictUtil.getLineWordOffsets(reader);
	} catch (IOException e) {
	    throw new ExecutionException(e);
	} finally {
	    try {
		reader.close();
	    } catch (IOException e) {
		throw new ExecutionException(e);
	    }
	}

	// Build output file name
	String outfilename = null;
	// dotIdx > 0 means a name that only starts with a dot keeps its whole name. The extension is
	// appended as given: "report.txt" with ".i2b2" gives "report.i2b2", and "README" gives
	// "README.i2b2".
	int dotIdx = doc.getName().lastIndexOf('.');
	if (dotIdx > 0) {
	    outfilename = doc.getName().substring(0, dotIdx) + extension;
	} else {
	    outfilename = doc.getName() + extension;
	}

	System.out.println(outdir.toString() + "/" + outfilename);

	BufferedWriter out = null;
	try {
	    // FileWriter replaces any existing file of the same name.
	    out = new BufferedWriter(new FileWriter(new File(outdir, outfilename)));
	    List<Annotation> i2b2AnnList = new ArrayList<Annotation>(inputAnnSet
		    .get(inputAnnotationType));
	    // The copy is sorted by offset so output lines follow document order.
	    Collections.sort(i2b2AnnList, new OffsetComparator());

	    for (Annotation a : i2b2AnnList) {
		String text = doc
			.getContent()
			.getContent(a.getStartNode().getOffset(),
				a.getEndNode().getOffset()).toString();
		// CR and LF are each replaced, so a CRLF becomes two spaces. This keeps each annotation on
		// one output line, and swapping quotes keeps the quoted text from closing early.
		text = text.replaceAll("[\\r\\n]", " "); // Replace
							 // CR/LF's with
							 // space
		text = text.replaceAll("\"", "'"); // Replace quote with apos

		// Write annot type: the output type, or the input type when none is set
		out.append(outputAnnotationType == null
			|| outputAnnotationType.trim().length() == 0 ? inputAnnotationType
			: outputAnnotationType);

		// Write annot text
		out.append("=\"");
		out.append(text);
		out.append("\" ");

		// Write line:word offsets
		Integer[][] lwo = DictUtil.getLineWordOffsets(a, lwoMap);
		out.append(lwo[0][0].toString());
		out.append(":");
		out.append(lwo[0][1].toString());
		out.append(" ");
		out.append(lwo[1][0].toString());
		out.append(":");
		out.append(lwo[1][1].toString());

		for (Map.Entry<Object, Object> f : a.getFeatures().entrySet()) {
		    // A null or empty feature list means every feature is written. Keys are matched by
		    // their toString().
		    if (featureTypes != null && !featureTypes.isEmpty()) {
			if (!featureTypes.contains(f.getKey().toString()))
			    continue;
		    }
		    out.append("||");
		    out.append(f.getKey().toString());
		    out.append("=\"");
		    out.append(Objects.toString(f.getValue(), ""));
		    out.append("\"");
		}
		// newLine() writes the platform line separator.
		out.newLine();
	    }
	    out.flush();
	    out.close();
	} catch (InvalidOffsetException e) {
	    throw new ExecutionException(e);
	} catch (IOException e) {
	    throw new ExecutionException(e);
	} finally {
	    // A failed document's file is closed too; closing a closed writer does nothing.
	    if (out != null)
		try {
		    out.close();
		} catch (IOException e) {
		}
	}
    }

}
