package daten.database;

/** Element, das im Testbaum angezeigt wird */
public interface TestTreeObject {
	String getName();
	/**
	 * The path may differ depending on the user passed in.
	 */
	String getPath(User u);
}
