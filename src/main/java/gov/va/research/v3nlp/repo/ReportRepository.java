package gov.va.research.v3nlp.repo;

import mellalix.repository.to.Report;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.util.List;

/**
 * A named source of reports for the programs to run GATE applications over.
 */
public interface ReportRepository {

	public String getName();
	public String getDescription();
	/**
	 * Loads every report into one list before returning.
	 */
	public List<Report> getReports() throws InitializationException, PersistenceException;

}
