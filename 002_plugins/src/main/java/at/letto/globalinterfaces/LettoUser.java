/*
 * Minimal view of a user that exposes only its name.
 */
package at.letto.globalinterfaces;

/**
 * Benutzer
 */
public interface LettoUser {
    String getName();
}
