package gov.va.research.v3nlp.repo;

import mellalix.repository.Repository;
import mellalix.repository.to.Report;
import mellalix.repository.to.ReportID;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * A report repository that hands on to a configured MellaLix repository (flat files or database
 * records); its name and description are that repository's ID and description.
 */
public class ReportRepositoryImpl implements ReportRepository {

	private Repository repository;

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	@Override
	public String getName() {
		try {
			return repository.getID();
		} catch (InitializationException e) {
			// getName may not throw a checked exception, so a repository that fails to initialize
			// surfaces as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getDescription() {
		try {
			return repository.getDescription();
		} catch (InitializationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads every report of the repository, in the order of its report IDs.
	 */
	@Override
	public List<Report> getReports() throws InitializationException, PersistenceException {
		List<Report> reports = new ArrayList<Report>();
		// One getReport call per ID. The first failure ends the read and returns nothing.
		for (ReportID id : repository.getReportIDs()) {
			reports.add(repository.getReport(id));
		}
		return reports;
	}
}
