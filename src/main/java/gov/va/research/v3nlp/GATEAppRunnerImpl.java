/*
 * Loads a saved GATE application and runs it over every report in a ReportRepository, spreading
 * the reports across a fixed thread pool. initialize strips any saved corpus from the application
 * file, starts GATE, loads the controller and takes an iterator over the repository's reports.
 * execute gives each thread its own controller and waits for the pool to finish, while workers
 * pull reports through the synchronized nextReport until the iterator is empty. The application
 * file and repository must be set before initialize; threads defaults to 1.
 */
package gov.va.research.v3nlp;

import gate.Corpus;
import gate.CorpusController;
import gate.Factory;
import gate.Gate;
import gate.creole.ResourceInstantiationException;
import gate.persist.PersistenceException;
import gate.util.GateException;
import gate.util.persistence.PersistenceManager;

import gov.va.research.v3nlp.common.util.Util;
import gov.va.research.v3nlp.repo.ReportRepository;

import mellalix.repository.to.Report;
import mellalix.util.InitializationException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class  GATEAppRunnerImpl implements GATEAppRunner
{
	private final static Class<?> CLASS = Util.getRuntimeClass();
	private static final Logger LOG = Logger.getLogger(CLASS.getName());
    private String gateApplicationFile;
    private ReportRepository reportRepository;
    private Integer threads;
    /**
     * Set only at the end of a successful initialize; execute checks it to initialize on demand.
     */
    private boolean initialized = false;
    /**
     * Created in initialize with one thread per controller; execute shuts it down after submitting
     * all workers.
     */
    ExecutorService pool;
    
    /**
     * Shared by all workers and advanced only inside nextReport, which locks on it.
     */
    private Iterator<Report> reportIterator;
    
    /**
     * execute duplicates it for every thread except the last, which uses it directly.
     */
    private CorpusController templateCorpusController;
    
   
    @Override
	public synchronized void initialize() throws InitializationException {
        try
        {
         File gateAppFile= new File(this.gateApplicationFile);
         gateAppFile = cleanGATEAppFile (gateAppFile);
         
        // A null thread count means 1; zero or a negative value makes newFixedThreadPool throw
        // IllegalArgumentException, which the catch below wraps.
        int numthreads = (this.threads == null? 1 : this.threads.intValue());
        //initialize the thread pool
        pool = Executors.newFixedThreadPool(numthreads);
        LOG.info("Initializing controller...");
        // GATE needs initializing only once per JVM, so an earlier initialization is reused.
        if (!Gate.isInitialised()) {
        	Gate.init();
        }
        this.templateCorpusController = (CorpusController) PersistenceManager.loadObjectFromFile(gateAppFile);
        LOG.info("Loaded GATE application from "+this.gateApplicationFile);
        
        // The whole report list is fetched here, before any worker starts, and its size is logged.
        List<Report> reports = reportRepository.getReports();
        reportIterator = reports.iterator();
        
        LOG.info("Loaded "+reports.size()+" reports.");
        
        }
        catch (Exception e) {
        	// Any failure, from parsing the file to fetching the reports, is wrapped, and
        	// initialized stays false.
        	throw new InitializationException (e);
        }
        this.initialized = true;
    }

    @Override
	public synchronized void execute() throws GateException, InitializationException, IOException {
        if (!this.initialized) {
        	this.initialize();
        }
        // execute local pipelines
        int numthreads = (this.threads == null? 1 : this.threads.intValue());
        
        LOG.info("Executing Application with "+numthreads+ " threads");
   
        // E.g. with 3 threads, threads 0 and 1 get duplicates of the template and thread 2 gets
        // the template itself, so no controller is shared between threads.
        for (int i = 0; i < numthreads; i++)
        {
        	CorpusController corpusController = null;
        	if (i == (numthreads - 1)) {
        		// for the last thread use the original controller (no clone)
        		corpusController = this.templateCorpusController;
        	} else {
        		corpusController = (CorpusController) Factory.duplicate(this.templateCorpusController);
        	}
        	
        	ReportIteratingController reportController = new ReportIteratingController (corpusController);
        	
        	pool.execute(reportController);
        }
        // shutdown lets the submitted workers finish but accepts no new tasks; the loop then spins
        // with yield until every worker has returned.
        pool.shutdown();
        while (! pool.isTerminated()) {
        	Thread.yield();
        }
        LOG.info("Finished Application");
    }
    
	
    public ReportRepository getReportRepository() {
		return reportRepository;
	}

	public void setReportRepository(ReportRepository reportRepository) {
		this.reportRepository = reportRepository;
	}

	public String getGateApplicationFile() {
		return gateApplicationFile;
	}

	public void setGateApplicationFile(String gateApplicationFile) {
		this.gateApplicationFile = gateApplicationFile;
	}

	
	public Integer getThreads() {
		return threads;
	}

	public void setThreads(Integer threads) {
		this.threads = threads;
	}

	public static void main (String[] args) throws InitializationException, GateException, IOException 
    {
        // Reads GATEAppRunner.xml from the working directory and runs the bean named GATEAppRunner
        // with its configured settings.
        ApplicationContext ctx = new FileSystemXmlApplicationContext ("GATEAppRunner.xml");
        
        GATEAppRunner gar = (GATEAppRunner) ctx.getBean ("GATEAppRunner");
        gar.initialize();
        gar.execute();
        
    }

	// Removes any saved corpus from the application file, writing the result to a temp file if needed
	private File cleanGATEAppFile(File gateAppFile) throws ParserConfigurationException, SAXException, IOException, TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
		
		DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();

            dbf.setValidating(false);     
            dbf.setNamespaceAware(false);	// Namespace not considered
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            
        DocumentBuilder db = dbf.newDocumentBuilder();
        
        // getElementsByTagName finds corpus elements at any depth, not only directly under the
        // application.
        Document doc = db.parse(gateAppFile);
        NodeList corpusList = doc.getElementsByTagName("corpus");
        if (corpusList.getLength() > 0) {
	        // the node list is live, so remove from the end
	        for (int i = corpusList.getLength() - 1; i >= 0; i--) {
	        	Node corpus = corpusList.item(i);
	        	corpus.getParentNode().removeChild(corpusList.item(i));
	        }
	        DOMSource src = new DOMSource(doc);
	        // The copy goes in the original's folder so that paths stored relative to the
	        // application file resolve the same way; deleteOnExit removes it when the JVM exits
	        // normally.
	        gateAppFile = File.createTempFile("gapp", ".tmp", gateAppFile.getAbsoluteFile().getParentFile());
	        gateAppFile.deleteOnExit();
	        StreamResult result = new StreamResult(gateAppFile);
	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer t = tf.newTransformer();
	        t.transform(src, result);
        }
		// With no corpus element the original file is returned untouched and nothing is written.
		return gateAppFile;
	}

	/**
	 * Non-static so that run can call the enclosing runner's nextReport and share its iterator.
	 */
	public class ReportIteratingController implements Runnable
    {
    	private CorpusController controller;
    	
        public ReportIteratingController (File gateAppFile) throws PersistenceException, ResourceInstantiationException, IOException {
        	
        	
        	this.controller = (CorpusController) PersistenceManager.loadObjectFromFile(gateAppFile);
        	
        	this.controller.setCorpus(Factory.newCorpus("GATEAppRunnerCorpus"));
        }

    	public ReportIteratingController (CorpusController controller) throws PersistenceException, ResourceInstantiationException, IOException {
        	
        	
        	this.controller = controller;
        	
        	// Each worker owns its corpus, so adding and clearing documents never touches another
        	// thread's controller.
        	this.controller.setCorpus(Factory.newCorpus("GATEAppRunnerCorpus"));
        }
        
        @Override
		public void run() {
            try
            {
  	 			 Report report = null;
            	 // nextReport returns null once the shared iterator is empty, which ends this
            	 // worker.
            	 while ((report = GATEAppRunnerImpl.this.nextReport()) != null)
            	 {
            		 // A report with null text is logged by its id and skipped.
            		 if (report.getText() == null) {
            			 LOG.warning("Report "+report.getId().getId()+" has no content");
            			 continue;
            		 }
	            	 gate.Document doc = Factory.newDocument(report.getText());
	            	 
	            	 // named by the file's own name (a database ID stays as it is), since the
	            	 // writers put their output files under the document name
	            	 doc.setName(new File(report.getId().getId()).getName());
	            	 System.out.println(report.getId().getId());
	            	 Corpus corpus = controller.getCorpus();
	            	 // The corpus holds one document at a time: it is added, processed, emptied by
	            	 // clear, and then deleteResource frees the document in GATE.
	            	 corpus.add(doc);
	            	 controller.execute();
	            	 corpus.clear();
	            	 Factory.deleteResource(doc);
            	 }
            }
            catch (gate.util.GateException e)
            {
                // This stops this worker's loop; reports still in the iterator are processed only
                // by the workers still running.
                throw new RuntimeException (e);
            }
             
        }
    }
	
	 private Report nextReport() {
     // Locking makes hasNext and next one step, so two workers never receive the same report or
     // call next past the end.
     synchronized (reportIterator)
     {
    	 if (reportIterator.hasNext()) {
    		 return reportIterator.next();
         } 
          return null;
     }
   }
		

    
}
