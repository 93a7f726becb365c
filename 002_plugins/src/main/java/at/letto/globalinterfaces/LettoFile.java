package at.letto.globalinterfaces;

/**
 * Datei, die in einem Text einer Frage eingebunden ist
 */
public interface LettoFile {
}
