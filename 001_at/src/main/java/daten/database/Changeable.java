package daten.database;

/** Teil einer Frage, dessen Änderung die Frage als geändert markiert */
public interface Changeable {
	/**
	 * Implementations mark the question that owns this part as changed.
	 */
	void setChanged();
}
