package at.letto.tools.enums;

/** Einteilung des Schuljahres, Wintersemester hat die Ordnungszahl 1, Sommersemester 2 */
public enum Semestrierung {
    /**
     * Wintersemester must stay ordinal 1 and Sommersemester 2, so the order must not change.
     */
    GanzesJahr, Wintersemester, Sommersemester, NichtSemestriert, wechselnd, AktuellesSemester
}
