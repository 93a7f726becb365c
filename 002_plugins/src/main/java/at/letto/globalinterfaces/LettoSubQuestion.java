package at.letto.globalinterfaces;

/**
 * Teilfrage einer Frage
 */
public interface LettoSubQuestion {
}
