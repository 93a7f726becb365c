package at.letto.globalinterfaces;

/**
 * Datensatz-Definition einer Frage
 */
public interface LettoDatasetDefinition {
    /**
     * The name is also the variable name under which the dataset's value appears.
     */
    String getName();
}
