/*
 * Finds regular-expression matches in a GATE document's text and records each match as a "concept"
 * annotation in an output annotation set. On each run, execute picks the input and output sets by
 * name and reloads the rules and the optional section filter whenever a setter or reset has
 * cleared the initialized flag. It then hands the text to process. process runs every rule either
 * over the whole text or over the "section" annotations, choosing them through the filters in
 * priority order. handleOverlaps then flags overlapping concepts and deletes the losers. All
 * public methods are synchronized because they share these mutable fields.
 */
package mellalix.gate.regex;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import mellalix.gate.regex.util.RuleLoadingException;
import mellalix.gate.regex.util.RuleValidationException;
import mellalix.util.InvalidExpressionException;
import mellalix.util.OffsetComparator;
import mellalix.util.selector.AbstractExpression;
import mellalix.util.selector.SectionFilterFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CreoleResource(name = "MellaLix RegEx Concept Finder", comment = "Adds the concepts matching the regular expressions to the document")
public class ConceptFinder extends AbstractLanguageAnalyser {
	/**
	 * Feature key and value used by handleOverlaps to flag a losing annotation; any annotation in
	 * the output set that carries it is deleted at the end of the run.
	 */
	private static final String INVALID = "invalid";
	public static final String CONCEPT = "concept";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String KEYWORD = "keyword";
	
	private static final long serialVersionUID = -8354901423164344403L;

	/**
	 * A null or empty name selects the document's default annotation set, as resolved in execute.
	 */
	private String inputASname, outputASname;
	
	private AnnotationSet inputAnnSet;
	private AnnotationSet outputAnnSet;
	
	private List<Rule> rules;
	private URL rulesURL;
	private String rulesXML;

	private List<AbstractExpression> sectionFilter;
	private URL sectionFilterURL;
	private String sectionFilterText;
	private boolean useSections;
	
	/**
	 * Every setter and reset clear this, so the next execute reloads rules and filters and
	 * parameter changes take effect on the following run.
	 */
	private boolean initialized;
	
	public ConceptFinder() {
		reset();
	}

	public synchronized String getInputASname() {
		return inputASname;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The annotation set to be used for input")
	public synchronized void setInputASname(String name) {
		inputASname = name;
		initialized = false;
	}
	
	public synchronized String getOutputASname() {
		return outputASname;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The annotation set to be used for output")
	public synchronized void setOutputASname(String name) {
		outputASname = name;
		initialized = false;
	}

	public synchronized URL getRulesURL() {
		return rulesURL;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The URL of file containing the list of regular expressions")
	public synchronized void setRulesURL(URL url) {
		rulesURL = url;
		initialized = false;
	}

	public synchronized String getRulesXML() {
		return rulesXML;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The XML strng representing the rules. If specified, this parameter takes precedence over the rulesURL.")
	public synchronized void setRulesXML(String xml) {
		rulesXML = xml;
		initialized = false;
	}

	public synchronized String getFilterText() {
		return sectionFilterText;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The string representing section filter expressions, devided by new line characters (\r, \n or \r\n). " +
				"The list is sorted in decreasing section importance order. " +
				"If specified, this parameter takes precedence over the " +
				"filterURL.")
	public synchronized void setFilterText(String text) {
		sectionFilterText = text;
		initialized = false;
	}

	public synchronized URL getFilterURL() {
		return sectionFilterURL;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The URL of the file containing the list of section selection criteria sorted " +
				"in decreasing section importance order.")
	public synchronized void setFilterURL(URL url) {
		sectionFilterURL = url;
		initialized = false;
	}

	public synchronized Boolean getUseSections() {
		return useSections;
	}
	
	@RunTime
	@Optional
	@CreoleParameter(comment="The flag that turns on/off section filtering." )
	public synchronized void setUseSections(Boolean use) {
		// The field is a primitive boolean, so a null parameter is stored as false.
		if( use == null )
			useSections = false;
		else
			useSections = use.booleanValue();
		initialized = false;
	}
	
	public synchronized void reset() {
		rules = null;
		sectionFilter = null;
		initialized = false;
	}
	
	/* (non-Javadoc)
	 * @see gate.creole.AbstractLanguageAnalyser#execute()
	 */
	public synchronized void execute() throws ExecutionException {
		Document doc = getDocument();
		if (doc == null) return;
		
		String content = doc.getContent().toString();
		// Blank or whitespace-only documents return before the rules are loaded, so no annotations
		// are added.
		if( content == null || content.trim().length() == 0 ) return;
		
		if( inputASname == null || inputASname.length() == 0 )
			inputAnnSet = doc.getAnnotations();
		else
			inputAnnSet = doc.getAnnotations(inputASname);
			
		if( outputASname == null || outputASname.length() == 0 )
			outputAnnSet = doc.getAnnotations();
		else
			outputAnnSet = doc.getAnnotations(outputASname);
		
		// Rule loading happens only after the annotation sets are chosen; a loading failure
		// surfaces as an ExecutionException before any concept is added.
		if( !initialized ) {
			reset();
			initialize();
		}
				
		process( content );
	}

	private void initialize() throws ExecutionException {
		rules = loadRegexRules();
		sectionFilter = loadSectionFilter();
		initialized = true;
	}
	
	private List<Rule> loadRegexRules() throws ExecutionException {
		List<Rule> output;
		
		try {
			// The inline XML wins over the URL; with neither set, the run fails rather than doing
			// nothing.
			if( rulesXML != null )
				output = RuleFactory.read( rulesXML );
			else if( rulesURL != null )
				output = RuleFactory.read( rulesURL );
			else
				throw new ExecutionException("Rule definitions for RegEx Concept Finder are not specified. ");
		} catch (RuleLoadingException e) {
			throw new ExecutionException(e.getMessage(), e);
		} catch (RuleValidationException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	
		return output;
	}

	private List<AbstractExpression> loadSectionFilter() throws ExecutionException {
		// Stays an empty list when sections are off or no filter source is set; process then
		// treats every section equally.
		List<AbstractExpression> output = new ArrayList<AbstractExpression>();
		try {
			if( useSections == true ) {
				if( sectionFilterText != null )
					output = SectionFilterFactory.convert( sectionFilterText );
				else if( sectionFilterURL != null )
					output = SectionFilterFactory.read( sectionFilterURL );
			}
		} catch (InvalidExpressionException e) {
			throw new ExecutionException(e.getMessage(), e);
		}

		return output;
	}
	
	private boolean process(String content) throws ExecutionException {
		boolean gotConcepts = false;
		
		// Sections are annotations of type "section" in the input set; their "name" and
		// "categories" features are read as strings for filter matching.
		AnnotationSet sectSet = inputAnnSet.get("section");
		if( useSections && sectSet != null) {
			List<Annotation> sections = new ArrayList<Annotation>( sectSet );
			// Sorting by offset makes sections, and so the concepts they yield, come in document
			// order.
			Collections.sort( sections, new OffsetComparator() );
			
			if( sectionFilter != null && !sectionFilter.isEmpty() ) {
			// Respect the sectionFilter and its order !!!
			for( AbstractExpression filter: sectionFilter ) {
				List<Annotation> selected = new ArrayList<Annotation>();
				for( Annotation sect : sections ) {
					int sectId = sect.getId();
					String sectName = (String) sect.getFeatures().get( "name" );
					String sectCategs = (String) sect.getFeatures().get( "categories" );
					if( filter.matches( sectId, sectName, sectCategs ))
						selected.add( sect );
				}
				// A filter that selects no section is skipped and the next, less important filter
				// is tried.
				if( selected.isEmpty() ) continue;
				for( Annotation section: selected ) {
					int sectionStart = section.getStartNode().getOffset().intValue();
					int sectionEnd = section.getEndNode().getOffset().intValue();
					// Section offsets are absolute, so the section text is cut from the full
					// content and its start is passed as the base that shifts matches back to
					// document offsets.
					String substring = getDocument().getContent().toString().substring( sectionStart, sectionEnd );
					gotConcepts |= processChunk( substring,  sectionStart );
				}
				// Stops at the first filter whose sections yielded any concept. With filters [A,
				// B], B runs only if A's sections produced nothing.
				if( gotConcepts ) break;
			}
			} else {
				for( Annotation section: sections ) {
					int sectionStart = section.getStartNode().getOffset().intValue();
					int sectionEnd = section.getEndNode().getOffset().intValue();
					String substring = getDocument().getContent().toString().substring( sectionStart, sectionEnd );
					gotConcepts |= processChunk( substring,  sectionStart );
				}
			}
		} else {
			// With sections off or no "section" annotations at all, the whole text is scanned with
			// base offset 0.
			gotConcepts = processChunk( content,  0 );
		}
		// Works on every concept in the output set, including ones left there by earlier runs,
		// because it reads the set rather than just this run's matches.
		handleOverlaps();
		return gotConcepts;
	}
	
	private boolean processChunk(String chunk, int start) throws ExecutionException {
		boolean found = false;
		for (Rule rule : rules) {
			Pattern pattern = rule.getCompiledPattern();
			int captGroupNum = rule.getCaptGroupNum();
			String name = rule.getName();
			String type = rule.getType();
			Collection<String> keys = rule.getFeatureNames();
			Matcher matcher = pattern.matcher(chunk);
			while (matcher.find()) {
				// The rule's capture-group number picks the span that is annotated, shifted by the
				// chunk base. For example, with a chunk starting at 100 and the group matching 5
				// to 9, the annotation covers 105 to 109.
				Long matchStart = (long) (matcher.start(captGroupNum) + start);
				Long matchEnd = (long) (matcher.end(captGroupNum) + start);
				
				String keyword = matcher.group(captGroupNum);
				FeatureMap features = Factory.newFeatureMap();
				features.put(NAME, name);
				features.put(TYPE, type);
				features.put(KEYWORD, keyword);
				for( String key: keys )
					features.put(key, rule.getFeatureValue(key));
				// Each group is stored as CAPTURE-GROUP1 through CAPTURE-GROUPn; a group that took
				// no part in the match gets the null value that Matcher.group returns.
				for( int i = 0; i < matcher.groupCount(); i++ )
					features.put("CAPTURE-GROUP" + (i + 1), matcher.group(i + 1));
				try {
					outputAnnSet.add(matchStart, matchEnd, CONCEPT, features);
					found = true;
				} catch (InvalidOffsetException e) {
					// An offset failure aborts the run, and concepts already added in this run
					// remain in the set.
					throw new ExecutionException(e);
				}
				
			}
		}
		return found;
	}

	/**
	 * Compares every pair of concepts in offset order and flags the loser with INVALID. On a
	 * partial overlap the longer one survives, a containing span beats the one it contains, and on
	 * ties the one earlier in sorted order survives. For example, 0–10 against 5–8 flags 5–8, and
	 * 0–4 against 2–6 flags 2–6.
	 */
	private void handleOverlaps() {
		List<Annotation> concepts = new ArrayList<Annotation>( outputAnnSet.get(CONCEPT) );
		Collections.sort(concepts, new OffsetComparator());
		
		// Concepts already flagged cannot eliminate others, so they are skipped as the outer
		// candidate.
		for( Annotation a: concepts) {
			if( a.getFeatures().get(INVALID) != null ) continue;
			
			Long aStart = a.getStartNode().getOffset();
			Long aEnd = a.getEndNode().getOffset();
			for( Annotation b: concepts ) {
				// Once a itself is flagged it stops competing, so the inner scan ends early.
				if( a.getFeatures().get(INVALID) != null ) break;
				if( b.getFeatures().get(INVALID) != null ) continue;
				
				Long bStart = b.getStartNode().getOffset();
				Long bEnd = b.getEndNode().getOffset();
				
				if( a == b ) continue;
				
				// b starts before a.
				if( bStart < aStart ) {
					if( bEnd < aStart ) continue; // A and B do not overlap
					if( bEnd == aStart ) continue; // A and B are adjacent
					if( bEnd < aEnd ) { // B partially overlaps A
						Long aLength = aEnd - aStart;
						Long bLength = bEnd - bStart;
						if( aLength > bLength ) { // A is longer than B
							b.getFeatures().put(INVALID, INVALID);
						} else if( aLength < bLength ) // B is longer than A
							a.getFeatures().put(INVALID, INVALID);
						else // (aLength == bLength) // A and B have the same length
							a.getFeatures().put(INVALID, INVALID); // any of the two		
					} else if( bEnd == aEnd ) { // B and A end at the same offset, but begin at different offsets
						// Same end and an earlier start make b longer, so a loses.
						a.getFeatures().put(INVALID, INVALID);
					} else { // (bEnd > aEnd) // B includes A
						a.getFeatures().put(INVALID, INVALID); // any of the two
					}
				} else if( bStart == aStart ) {
					if( bEnd < aStart ) continue; // A and B do not overlap
					if( bEnd == aStart ) continue; // A and B are adjacent
					if( bEnd < aEnd ) { // B is included in A
						b.getFeatures().put(INVALID, INVALID);
					} else if( bEnd == aEnd ) { // B and A are the same
						b.getFeatures().put(INVALID, INVALID); // any of the two
					} else { // (bEnd > aEnd) // B includes A
						a.getFeatures().put(INVALID, INVALID);
					}
				} else if( bStart > aStart ) {
					if( bEnd < aStart ) continue; // A and B do not overlap
					if( bEnd.equals(aStart) ) continue; // A and B are adjacent
					if( bEnd < aEnd ) { // B is included in A
						b.getFeatures().put(INVALID, INVALID);
					} else if( bEnd.equals(aEnd) ) { // B and A end at the same position
						b.getFeatures().put(INVALID, INVALID); // any of the two
					} else if( bStart < aEnd ) { // B partially overlaps A
						Long aLength = aEnd - aStart;
						Long bLength = bEnd - bStart;
						if( aLength > bLength ) { // A is longer than B
							b.getFeatures().put(INVALID, INVALID);
						} else if( aLength < bLength ) 
							a.getFeatures().put(INVALID, INVALID);	 // B is longer than A
						else // (aLength == bLength) // A and B have the same length
							b.getFeatures().put(INVALID, INVALID); // any of the two
					}
				}
			}
		}

		// Removal is done after all marking, so the comparison loops never see the set shrink; any
		// output annotation carrying INVALID is dropped, not only concepts.
		for(Iterator<Annotation> it = outputAnnSet.iterator(); it.hasNext();) {
			Annotation a = it.next();
			if( a.getFeatures().get(INVALID) != null )
				it.remove();
		}
	}
}
