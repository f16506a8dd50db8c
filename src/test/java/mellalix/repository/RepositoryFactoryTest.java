/*
 * Builds repositories from "repositoryN.*" properties. Only groups with both an id and a type
 * become repositories. A flat_file repository lists files of its base directory by path and
 * returns their text with CRLF line ends. A path that leads outside the base directory gets null.
 */
package mellalix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellalix.repository.to.Report;
import mellalix.repository.to.ReportID;
import mellalix.repository.to.ReportType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildsFlatFileRepositoriesAndSkipsIncompleteGroups() throws Exception {
    // The folder holds a.txt and notes.doc, but only a.txt is listed, so notes.doc is not a
    // report.
    File dir = tmp.newFolder("reports");
    Files.write(new File(dir, "a.txt").toPath(), "Chest pain.\nNo fever.".getBytes());
    Files.write(new File(dir, "notes.doc").toPath(), "ignored".getBytes());
    Properties config = new Properties();
    // Group 1 is complete. Group 2 lacks an id and group 3 lacks a type, so one repository is
    // expected.
    config.setProperty("repository1.id", "local");
    config.setProperty("repository1.type", "flat_file");
    config.setProperty("repository1.base.url", dir.toURI().toURL().toString());
    config.setProperty("repository2.type", "flat_file");
    config.setProperty("repository3.id", "untyped");
    RepositoryFactory factory = new RepositoryFactory();
    factory.setProperties(config);

    List<Repository> repositories = factory.getRepositories();
    assertEquals(1, repositories.size());
    Repository repository = factory.getRepository("local");
    assertTrue(repository instanceof FlatFileRepository);
    List<ReportID> ids = repository.getReportIDs();
    assertEquals(1, ids.size());
    // A report ID is the file's path, in the form that File.toString gives.
    assertEquals(new File(dir, "a.txt").toString(), ids.get(0).getId());
    Report report = repository.getReport(ids.get(0));
    // "Chest pain.\nNo fever." becomes "Chest pain.\r\nNo fever.\r\n". The LF becomes CRLF, and a
    // CRLF is added after the last line even though the file had none.
    assertEquals("Chest pain.\r\nNo fever.\r\n", report.getText());

    // A file beside the base directory is not one of its reports.
    Files.write(tmp.newFile("other.txt").toPath(), "Not a report.".getBytes());
    // The path dir/../other.txt names a file that exists. The null therefore comes from the path
    // leaving the base directory, not from a missing file.
    assertNull(repository.getReport(new ReportID(new File(dir, "../other.txt").toString(), ReportType.FLAT_FILE)));
  }
}
