package at.letto.data.dto.enums;

/** Zeitpunkt der Rückmeldung an den Schüler, gespeichert als Ordinalzahl */
public enum FeedbackMode {
    /**
     * Stored by ordinal, with NoFeedback as 0. Append new modes at the end only.
     */
    NoFeedback, FeedbackQuestion, FeedbackAfterTest
}
