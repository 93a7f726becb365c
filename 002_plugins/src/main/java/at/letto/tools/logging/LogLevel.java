package at.letto.tools.logging;

/** Log-Stufen, aufsteigend nach Wichtigkeit */
public enum LogLevel {
    /**
     * EasyLeTToLogger filters by ordinal, so new levels must be placed by importance.
     */
    DEBUG, ERROR
}
