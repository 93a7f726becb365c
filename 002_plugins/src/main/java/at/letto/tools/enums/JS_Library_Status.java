package at.letto.tools.enums;

/** Ort, von dem eine Javascript-Bibliothek geladen wird */
public enum JS_Library_Status {
    /** vom angegebenen Server */
    SERVER,
    /** vom lokalen Web-Server */
    LOCAL
}
