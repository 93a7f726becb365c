package at.letto.globalinterfaces;

/**
 * Entity mit ganzzahliger Id, die 0 ist, solange die Entity nicht gespeichert wurde
 */
public interface IdEntity {
    /**
     * 0 tells a new entity apart from a stored one.
     */
    int getId();
}
