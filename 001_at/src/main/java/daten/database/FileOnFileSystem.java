package daten.database;

import java.io.File;

import letto.config.application.ConfigApplication;

/** abgegebene Datei eines TestDetails, der Pfad ist relativ zum Verzeichnis pathProjektAbgaben */
public class FileOnFileSystem {
	private final String relPath;
	private final TestDetail testDetail;

	public FileOnFileSystem(String relPath, TestDetail testDetail) {
		this.relPath = relPath;
		this.testDetail = testDetail;
	}

	public String getName() {
		return new File(relPath).getName();
	}

	/** absoluter Pfad der Datei */
	public String getPath() {
		// An absolute relPath is returned unchanged. Otherwise it is resolved against the
		// pathProjektAbgaben property, which is read on every call.
		if (new File(relPath).isAbsolute()) return relPath;
		String base = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
		return new File(base, relPath).getPath();
	}

	public TestDetail getTestDetail() { return testDetail; }
}
