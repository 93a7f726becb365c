package at.letto.tools.enums;

/** Auswertung der Textfelder eines Lückentextes */
public enum LueckentextMode {
    /**
     * The order fixes the ordinals, so new modes belong at the end.
     */
    CaseSensitive, RegularExpression, DragAndDrop
}
