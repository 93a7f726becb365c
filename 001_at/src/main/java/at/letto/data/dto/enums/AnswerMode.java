package at.letto.data.dto.enums;

/** Art der Verarbeitung einer Antwort */
public enum AnswerMode {
    /**
     * Renaming a constant changes its name() and the text valueOf() accepts.
     */
    beurteilen, nichtBeurteilen, reScore
}
