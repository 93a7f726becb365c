package at.letto.data.dto.enums;

/** geprüfte Art des Zugriffs auf eine Kategorie */
public enum UserRightsModes {
    /**
     * Renaming a constant changes its name() and the text valueOf() accepts.
     */
    Change, Delete, Insert
}
