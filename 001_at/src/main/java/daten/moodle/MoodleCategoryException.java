package daten.moodle;

/** Kategorie kann nicht angelegt werden (z.B. Name mit Pfad) */
public class MoodleCategoryException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so callers must handle a category that cannot be created.
	 */
	public MoodleCategoryException(String msg) { super(msg); }
}
