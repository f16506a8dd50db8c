/*
 * Command-line front end that picks a GATE application and a document repository, then runs the
 * application over that repository's reports with a timed GATEAppRunnerImpl. main loads Spring
 * settings from DictionaryConfig.xml and parses the -t, -a, -s and -q options into an Arguments
 * holder. It fills any gaps from the v3NLP-Dictionary bean and, unless -q is given, shows a menu
 * built by scanning the pipeline folder for GATE application files. The menu and its sub-prompts
 * share one reader on standard input, and every numeric answer passes through isChoice before it
 * is parsed.
 */
package gov.va.research.v3nlp;

import gate.util.GateException;

import gov.va.research.v3nlp.common.util.Util;
import gov.va.research.v3nlp.repo.ReportRepository;

import mellalix.util.InitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DictionaryCLI {
	
	/**
	 * FileSystemXmlApplicationContext treats this as a plain file path, so it is resolved against
	 * the working directory; the same name appears in the message shown when no repository is
	 * configured.
	 */
	private static final String DICTIONARY_CONFIG_XML = "DictionaryConfig.xml";
	/**
	 * These three fields are only read from the v3NLP-Dictionary bean, which supplies the folder
	 * scanned for the menu and the repository and thread count that the command line leaves out.
	 */
	private String pipelineDir;
	private ReportRepository defaultReportRepository;
	private Integer threads;
	
	public String getPipelineDir() {
		return pipelineDir;
	}

	public void setPipelineDir(String pipelineDir) {
		this.pipelineDir = pipelineDir;
	}

	public ReportRepository getDefaultReportRepository() {
		return defaultReportRepository;
	}

	public void setDefaultReportRepository(
			ReportRepository defaultReportRepository) {
		this.defaultReportRepository = defaultReportRepository;
	}

	public Integer getThreads() {
		return threads;
	}

	public void setThreads(Integer threads) {
		this.threads = threads;
	}

	/**
	 * Holds the run settings; a null field means the option was not given, so a default or a menu
	 * answer may fill it later.
	 */
	static class Arguments {
		Integer threads;
		File pipelineFile;
		ReportRepository repository;
		Boolean quiet;
	}
	
	public static void main(String[] args) 
		throws ParserConfigurationException, SAXException, IOException, InitializationException, GateException, ParseException {
		
		System.out.println ("Reading configuration settings from: "+DICTIONARY_CONFIG_XML);
		
		// All beans are created here, before any option is checked, so an unreadable configuration
		// stops the program first.
		ApplicationContext ctx = new FileSystemXmlApplicationContext (DICTIONARY_CONFIG_XML);
		
		Arguments arguments = null;

		
		Options options = new Options();
		options.addOption ("t", true, "number of threads to use");
		options.addOption ("a", true, "the GATE application file to run");
		options.addOption ("s", true, "the name of the source document repository");
		// Without -q the menu still runs even when -a is given, and a number chosen there replaces
		// the -a file.
		options.addOption ("q", false, "quiet (non-interactive, "+
					"execute immediately with the command line options");
		
		try {
			arguments = getCommandLineArguments (args, ctx, options);
			
		} catch (ParseException e) {
			// Prints the usage text for all options and then rethrows, so a bad value such as -t 0
			// or a missing -a file ends main with the ParseException.
			HelpFormatter f = new HelpFormatter();
			
			f.printHelp(Util.getRuntimeClass().toString(), options);
			throw e;
		}
		
		// The settings fill in the repository and threads that the options left out, with or
		// without -q.
		DictionaryCLI dict = (DictionaryCLI)ctx.getBean ("v3NLP-Dictionary");
		
		if (arguments.repository == null) {
			arguments.repository = dict.getDefaultReportRepository();
		}
		
		if (arguments.threads == null) {
			arguments.threads = dict.getThreads();
		}
		
		if (arguments.quiet == null || arguments.quiet.equals(Boolean.FALSE))
		{
			// The menu may change the repository, the thread count and the chosen file, and it
			// returns the same Arguments object.
			arguments = getInteractiveArguments (args, ctx, arguments);
		}
		
		// no application chosen (e.g. the user exited)
		if (arguments.pipelineFile == null) {
			// This also happens with -q when no -a was given, since no menu is shown then.
			return;
		}
		
		GATEAppRunnerImpl gar = new GATEAppRunnerImpl();
		gar.setGateApplicationFile(arguments.pipelineFile.getPath());
		gar.setReportRepository (arguments.repository);
		gar.setThreads (arguments.threads);
		
		// begin is taken before initialize, so the total covers loading the application and
		// reports as well as the run; e.g. 5000 ms of initialization and 65000 ms of execution
		// print a total of 00:01:10:000.
		long begin = System.currentTimeMillis();
		gar.initialize();
		
		long postinit = System.currentTimeMillis();
		gar.execute();
		
		long finish = System.currentTimeMillis();
		System.out.println ("Total run time (hh:mm:ss:ms): "+toHhMmSsMs (finish - begin)+ " (initialization time: "+ 
				toHhMmSsMs (postinit - begin)
				+", execution time: "+ toHhMmSsMs (finish - postinit));
		
		
	}

	/**
	 * Splits a millisecond count by repeated division and subtraction: e.g. 3723456 ms gives sec
	 * 3723 and ms 456, then min 62 and sec 3, then hr 1 and min 2, printed as 01:02:03:456. Hours
	 * are not wrapped at 24.
	 */
	private static String toHhMmSsMs(long ms) {
		long sec = ms / 1000;
		ms -= sec * 1000;
		long min = sec / 60;
		sec -= min * 60;
		long hr = min / 60;
		min -= hr * 60;
		
		return String.format("%02d:%02d:%02d:%03d", hr, min, sec, ms);
	}
	
	/**
	 * Checks each option as it is read and throws ParseException on the first bad one, so main
	 * gets either checked values or an exception.
	 */
	private static Arguments getCommandLineArguments (
			String[] args, 
			ApplicationContext ctx, 
			Options options) throws ParseException {
		
		Arguments arguments = new Arguments();
		
		// parse itself throws ParseException for an unknown option or a missing option value,
		// which reaches main's usage handler just like the checks below.
		CommandLineParser clParser = new PosixParser();
		CommandLine cl = null;
		
		cl = clParser.parse(options, args); 
		if (cl.hasOption('t'))	{
			// With Integer.MAX_VALUE the limit is really the nine-digit pattern, so 1 to 999999999
			// pass; "0", "-2" and "8x" are refused, while "08" gives 8.
			if (!isChoice (cl.getOptionValue('t'), Integer.MAX_VALUE)) {
				throw new ParseException ("Invalid 't' option, not a number of threads: "+cl.getOptionValue('t'));
			}
			arguments.threads = Integer.valueOf (cl.getOptionValue ('t'));
		}
		
		if (cl.hasOption('a'))	{
			// Only existence is checked here; whether the file is a loadable GATE application
			// shows up only when GATEAppRunnerImpl.initialize loads it.
			File clf = new File (cl.getOptionValue('a'));
			if (!clf.exists()) {
				throw new ParseException ("Invalid 'a' option, file does not exist: "+cl.getOptionValue('a'));
			}
			arguments.pipelineFile = clf;
		}
		
		if (cl.hasOption('s'))	{
			String clrepo = cl.getOptionValue('s');
			// An empty -s value is ignored and the default repository is used; a non-empty value
			// must equal a ReportRepository bean name exactly, case included.
			if (clrepo != null && clrepo.length() > 0) {
				boolean validrepo = false;
				String[] repos = ctx.getBeanNamesForType(ReportRepository.class);
				for (String repoStr : repos) {
					if (clrepo.equals(repoStr)) {
						arguments.repository = (ReportRepository) ctx.getBean (clrepo);
						validrepo = true;
						break;
					}
				}
				if (! validrepo) {
					throw new ParseException ("Invalid 's' options, repository does not exist: "+clrepo);
				}
			}
		}
		
		// hasOption returns a primitive boolean, so quiet is always boxed to TRUE or FALSE here.
		arguments.quiet = cl.hasOption('q');
		
		return arguments;
		
	}
	
	/**
	 * Loops until the user enters the number of a listed application or X. A null pipelineFile in
	 * the result means exit, as does the end of the input.
	 */
	private static Arguments getInteractiveArguments(
			String[] args, 
			ApplicationContext ctx, 
			Arguments arguments) 
		throws ParserConfigurationException, SAXException, IOException {
		// The same bean main used; only its pipeline folder is read here.
		DictionaryCLI dict = (DictionaryCLI)ctx.getBean ("v3NLP-Dictionary");
		
		
		Map<File, String> pipelineFileNameMap = new HashMap<File, String>();
		
		File pipelineDir = new File (dict.getPipelineDir());
		
		getPipelines (pipelineDir, pipelineFileNameMap);
		
		// fileList takes the map's entry order, and the menu below walks the same unchanged
		// HashMap, which iterates in the same order each time, so menu number n names
		// fileList.get(n-1).
		List<File> fileList = new ArrayList<File> (pipelineFileNameMap.entrySet().size());
		
		for (Map.Entry<File, String> fileNameEntry : pipelineFileNameMap.entrySet())
		{
			fileList.add (fileNameEntry.getKey());
		}
		
		String input = null;
		// One reader for every prompt, so that piped answers are not lost in a discarded buffer.
		BufferedReader r = new BufferedReader (new InputStreamReader (System.in));
		
		// Every answer other than a listed number, X or end of input redraws the menu: S and T
		// first run their sub-prompts, and any other text is ignored without a message.
		do {
			
			System.out.println("");
			System.out.println ("Current document repository: "+arguments.repository.getName()+" ("+	arguments.repository.getDescription()+")");
			System.out.println("Current number of threads: "+ arguments.threads);
			System.out.println ("Please choose one of the following applications to run,");
			System.out.println ("press 'S' to select a different repository, or");
			System.out.println ("press 'T' to change the number of threads, or");
			System.out.println ("press 'X' to exit:");
			System.out.println("");
			
			int i = 0;
			for (Map.Entry<File, String> fileNameEntry : pipelineFileNameMap.entrySet())
			{
				i++;
				System.out.println ("\t["+i+"]\t"+fileNameEntry.getValue()+" ("+fileNameEntry.getKey().getName()+")");	
			}
			
			// readLine returns null at end of input, which StringUtils.trim keeps.
			input = StringUtils.trim (r.readLine());
			
			// equalsIgnoreCase is false for null, so end of input skips both branches and ends the
			// loop.
			if ("S".equalsIgnoreCase(input)) {
				ReportRepository repoChoice = selectReportRepository (ctx, r);
				// The sub-prompt returns null when the input ends there, and the current
				// repository is kept.
				if (repoChoice != null) {
					arguments.repository = repoChoice;
				}
			} else if ("T".equalsIgnoreCase(input)){
				Integer threadChoice = selectThreads(r);
				if (threadChoice != null) {
					arguments.threads = threadChoice;
				}
			}
			
		} while (input != null && !"X".equalsIgnoreCase(input) && !isChoice(input, fileList.size()));
		
		if (input != null && ! "X".equalsIgnoreCase(input)) {
			int choice = Integer.parseInt(input);
			// Choices are 1-based; the loop only ends on a number from 1 to size.
			arguments.pipelineFile = fileList.get(choice-1);
		}
		
		return arguments;
	}

	/**
	 * Returns null when no repository bean is configured or the input ends, and the caller then
	 * keeps the current repository.
	 */
	private static ReportRepository selectReportRepository(
			ApplicationContext ctx, BufferedReader r) throws IOException {
		// The same names array both numbers the list and resolves the answer, so answer n always
		// means repos[n-1].
		String[] repos = ctx.getBeanNamesForType(ReportRepository.class);
		ReportRepository repoChoice = null;
		
		if (repos == null || repos.length == 0) {
			System.out.println ("No repositories are configured.  Please add repository configurations "+
										"to "+DICTIONARY_CONFIG_XML);
			return repoChoice;
		}
		
		String input = null;
		do {
			
				// input is null only on the first pass, so the complaint appears only after a
				// rejected answer.
				if (input != null) {
					System.out.println ("Unrecognized choice: "+input);
				}
				
				System.out.println("Please choose one of the following repositories,");
				
				for (int i = 0; repos != null && i < repos.length; i++)
				{
					
					// The beans are looked up again on each pass; a description is shown in
					// parentheses only when it has non-blank text.
					ReportRepository repo	= (ReportRepository) ctx.getBean(repos[i]);
					String name = repo.getName();
					String desc = repo.getDescription();
					System.out.println ("\t["+(i+1)+"]\t"+name+(desc != null && desc.trim().length() != 0 ? " ("+desc+")" : ""));
					
				}
				
				input = StringUtils.trim (r.readLine());
			
			
		} while (input != null && !isChoice(input, repos.length));
		
		if (input == null) {
			return repoChoice;
		}
			
		int choice = Integer.parseInt(input);
		
		// Numbers outside 1..repos.length were asked for again above.
		repoChoice = (ReportRepository) ctx.getBean (repos[choice-1]);
		
		return repoChoice;
	}

	/**
	 * Accepts only a number from 1 up, as newFixedThreadPool needs; null when the input ends.
	 */
	private static Integer selectThreads(BufferedReader r) throws IOException {
		String input = null;
		
		do {
			// Null only on the first pass, so only a rejected answer is reported.
			if (input!=null) {
				System.out.println ("Unrecognized choice: "+input);
			}
			System.out.println("Please enter the number of execution threads:");
					
			input = StringUtils.trim (r.readLine());
			
		} while (input != null && !isChoice(input, Integer.MAX_VALUE));
			
		if (input == null) {
			return null;
		}
		return Integer.parseInt(input);
	}

	/**
	 * Whether the input is a number from 1 to max (at most nine digits, so that it parses).
	 */
	private static boolean isChoice(String input, int max) {
		// E.g. ("3", 5) is true, while ("0", 5), ("6", 5), (" 3", 5) and ("1234567890", 5) are
		// false; the menu callers trim and null-check the input first.
		return input.matches("\\d{1,9}") && Integer.parseInt(input) >= 1 && Integer.parseInt(input) <= max;
	}

	
	
	/**
	 * Maps each regular file in the pipeline directory to its GATE application display name. Files
	 * without that element, or that are not XML, are left out of the menu.
	 */
	private static void getPipelines(File pipelineDir,
			Map<File, String> pipelineFileNameMap) throws ParserConfigurationException, SAXException, IOException {
				
		// listFiles returns null when the directory is missing or unreadable.
		File[] files =  pipelineDir.listFiles (new FileFilter() {
	            @Override
	            public boolean accept (final File pathname)
	            {
	                // Directories and other non-regular entries are dropped before any parsing.
	                if (pathname.isFile()) {
	                    return true;
	                }

	                return false;
	            }
	        } );
		if (files == null) {
			throw new IOException ("Can not read the pipeline directory: "+pipelineDir);
		}
		
		DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();

            dbf.setValidating(false);     
            dbf.setNamespaceAware(false);	// Namespace not considered
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            
        // One builder is reused for every file in turn.
        DocumentBuilder db = dbf.newDocumentBuilder();
        
        for (File f : files) {
	    	Document d;
	    	try {
	    		// An IOException while reading a file is not caught, so it ends the whole scan,
	    		// unlike a parse error.
	    		d = db.parse(f);
	    	} catch (SAXException e) {
	    		// The file is not well-formed XML, so it is left out without a message.
	    		continue;
	    	}
	    	
	    	// A document's child nodes include its root element, so this loop finds the root by
	    	// its name.
	    	NodeList rootChildNodeList = d.getChildNodes();
	    	
	    	// GateApplication -> application -> resourceName holds the display name
	    	for (int i = 0; i < rootChildNodeList.getLength(); i++) {
	    		if ("gate.util.persistence.GateApplication".equals (rootChildNodeList.item(i).getNodeName())) {
	    		  	NodeList gateApplicationChildNodes = rootChildNodeList.item(i).getChildNodes();
	    		  	
	    		  	for (int j = 0; j < gateApplicationChildNodes.getLength(); j++) {
	    		  		if ("application".equals (gateApplicationChildNodes.item(j).getNodeName())) {
	    		  			NodeList applicationChildNodes = gateApplicationChildNodes.item(j).getChildNodes();
	    		  			
	    		  			for (int k = 0; k < applicationChildNodes.getLength(); k++) {
	    		  				if ("resourceName".equals(applicationChildNodes.item(k).getNodeName())) {
	    		  					// Each match overwrites the earlier one for this file, so with
	    		  					// several resourceName elements the last becomes the menu
	    		  					// label.
	    		  					pipelineFileNameMap.put(f,applicationChildNodes.item(k).getTextContent());
	    		  				}
	    		  			}
	    		  		}
	    		  	}
	    		}
	    	}
        }
       
	}
}
