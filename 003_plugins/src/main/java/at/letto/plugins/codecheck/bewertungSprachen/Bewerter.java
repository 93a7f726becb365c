package at.letto.plugins.codecheck.bewertungSprachen;

import at.letto.plugins.codecheck.exceptions.KonfigurationValidationException;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;

/**
 * Das Interface Bewerter bietet die Funktionen macheBewertung() und testMustercode() an.
 * 
 *
 */
public interface Bewerter {
    /**
     * Mithilfe von macheBewertung wird ein Programm bewertet.
     * 
     * @param programm
     *            übergibt das zu bewertende Programm
     * @param bewertungConf
     *            übergibt die Konfiguration der Bewertung
     * @return gibt die Bewertung zurück
     * @throws at.letto.plugins.codecheck.exceptions.KonfigurationValidationException
     */
    Bewertung macheBewertung(String programm, BewertungConfiguration bewertungConf) throws KonfigurationValidationException;
    
    /**
     * Mithilfe von testMustercode wird die Bewertungs-Konfiguration getestet (im Hinblick auf die statische und dynamische Code-Prüfung).
     * 
     * @param bewertungConf
     *            Übergibt die Bewertungskonfiguration (sollte eine Bewertungskonfiguration sein, die nicht abgespeichert wird)
     * @return Gibt die Bewertung des Mustercodes zurück
     * @throws KonfigurationValidationException
     */
    Bewertung testMustercode(BewertungConfiguration bewertungConf) throws KonfigurationValidationException;
}
