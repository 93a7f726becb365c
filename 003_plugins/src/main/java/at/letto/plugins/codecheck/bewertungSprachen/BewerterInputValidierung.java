/*
 * Checks a grading configuration before it is evaluated and throws
 * KonfigurationValidationException with a German message at the first problem found; if every
 * check passes, it simply returns. The checks run in a fixed order: the import and keyword lists,
 * the keyword regexes, the documentation and naming configs, the dynamic-check settings (only when
 * activated), and finally every check method and its test values.
 */
package at.letto.plugins.codecheck.bewertungSprachen;

import at.letto.plugins.codecheck.exceptions.KonfigurationValidationException;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.CheckMethode;
import at.letto.plugins.codecheck.konfiguration.RegexTeilergebnis;
import at.letto.plugins.codecheck.konfiguration.Schluesselwort;
import at.letto.plugins.codecheck.konfiguration.TestSet;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Die Klasse BewerterInputValidierung bietet eine Funktion zur Validierung einer Bewertungskonfiguration an.
 * 
 *
 */
public class BewerterInputValidierung {
    /**
     * Die Funktion validateConfiguration prueft, ob alle benoetigten Daten in der Konfiguration vorhanden und gueltig sind.
     * 
     * @param bewertungConf
     *            gibt die zu ueberpruefende Bewertungskonfiguration an
     */

    public static void validateConfiguration(BewertungConfiguration bewertungConf) throws KonfigurationValidationException {
        // A null configuration fails with a NullPointerException here, not with a validation
        // exception.
        if (bewertungConf.getImports() == null) {
            throw new KonfigurationValidationException("Die Import-Liste wurde nicht initialisiert.");
        }
        if (bewertungConf.getKeywords() == null) {
            throw new KonfigurationValidationException("Die Schlüsselwort-Liste wurde nicht initialisiert.");
        }
        // The null check must come before Pattern.compile, so a missing expression gets its own
        // message instead of an exception that is not a PatternSyntaxException.
        for (Schluesselwort sw : bewertungConf.getKeywords()) {
            if (sw.getAusdruck() == null) {
                throw new KonfigurationValidationException("Manche Schlüsselwörter enthalten nicht initialisierte Ausdrücke.");
            }
            try {
                Pattern.compile(sw.getAusdruck());
            }
            catch (PatternSyntaxException e) {
                throw new KonfigurationValidationException(sw.getAusdruck() + " ist kein gültiger Regex-Ausdruck");
            }
            if (sw.getArt() == null) {
                throw new KonfigurationValidationException("Die Art des Schlüsselwortes " + sw.getAusdruck()
                        + " wurde nicht korrekt initialisiert.");
            }
        }

        if (bewertungConf.getDokumentationConfig() == null) {
            throw new KonfigurationValidationException("Die Konfiguration für die Dokumentation wurde nicht initialisiert.");
        }

        if (bewertungConf.getNameConvConfiguration() == null) {
            throw new KonfigurationValidationException("Die Konfiguration für die Naming-Conventions wurde nicht initialisiert.");
        }

        // Mustercode, check type, points and input values are only required when the dynamic check
        // is switched on. A Mustercode of only spaces still passes the length test.
        if (bewertungConf.isDynamicCodecheckActivated()) {
            if (bewertungConf.getMustercode() == null || bewertungConf.getMustercode().length() == 0) {
                throw new KonfigurationValidationException("Bei aktivierter dynamischer Codeprüfung muss ein Mustercode gegeben sein.");
            }
            if (bewertungConf.getDynamicCheckType() == null) {
                throw new KonfigurationValidationException("Der Checktyp der dynamischen Codeprüfung wurde nicht korrekt initialisiert.");

            }
            // Zero points are allowed here. Only negative values are rejected.
            if (bewertungConf.getDynamicCheckPunkte() < 0) {
                throw new KonfigurationValidationException("Die Punkte für die dynamische Codeprüfung dürfen keinen negativen Wert annehmen.");
            }
            if (bewertungConf.getDynamicCheckEingabewerte() == null) {
                throw new KonfigurationValidationException(
                        "Die Liste für die Eingabewerte für die dynamische Codeprüfung wurde nicht initialisiert.");
            }
            // An empty input list passes. Each entry that is present must be non-null and
            // non-empty.
            for (String var : bewertungConf.getDynamicCheckEingabewerte()) {
                if (var == null || var.equals("")) {
                    throw new KonfigurationValidationException("Es wurden nicht alle Eingabewerte korrekt gesetzt.");
                }
            }
            // Regex results are needed only when results are not matched exactly and dynamic
            // points can actually be given: for INTERNE_VARIABLEN when dynamicCheckPunkte > 0, for
            // other types when at least one test set exists. && binds tighter than ||, so for
            // example INTERNE_VARIABLEN with 0 points skips this block.
            if (!bewertungConf.isErgebnisExakt() && (bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN
                    && bewertungConf.getDynamicCheckPunkte() > 0
                    || bewertungConf.getDynamicCheckType() != BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN
                    && bewertungConf.getDynamicCheckTestsets().size() > 0)) {
                if (bewertungConf.getRegexErgebnisse() == null || bewertungConf.getRegexErgebnisse().size() == 0) {
                    throw new KonfigurationValidationException(
                            "Die Liste mit den Regex-Ergebniswerten wurde nicht initialisiert oder" + "enthält keine Elemente.");
                }
                for (RegexTeilergebnis regex : bewertungConf.getRegexErgebnisse()) {
                    try {
                        Pattern.compile(regex.getRegex());
                    }
                    catch (PatternSyntaxException e) {
                        throw new KonfigurationValidationException(regex.getRegex() + " ist kein gültiger Regex-Ausdruck.");
                    }
                    // Unlike dynamicCheckPunkte, each regex result must give strictly positive
                    // points, so 0 is rejected.
                    if (regex.getPunkte() <= 0) {
                        throw new KonfigurationValidationException("Die Punkte für den Regex-Ausdruck " + regex.getRegex()
                                + " müssen einen positiven Wert annehmen.");
                    }
                }
            }
        }
        // The method list is validated whether or not the dynamic check is activated.
        if (bewertungConf.getDynamicCheckMethoden() == null) {
            throw new KonfigurationValidationException("Die Liste der dynamischen Check-Methoden wurde nicht initialisiert.");
        }
        for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
            if (met.getName() == null || met.getName().length() == 0) {
                throw new KonfigurationValidationException("Eine Methode zum Check enthält keinen Namen.");
            }
            // A method with 0 points is rejected, so every listed method adds to the achievable
            // total.
            if (met.getPunkte() <= 0) {
                throw new KonfigurationValidationException("Die Methode " + met.getName() + " enthält keinen positiven Wert für die Punkte.");
            }
            if (met.getParameter() == null) {
                throw new KonfigurationValidationException("Die Liste der Parameter der Methode " + met.getName()
                        + " wurde nicht initialisiert.");
            }
            if (met.getTestSets() == null) {
                throw new KonfigurationValidationException("Die Liste der Testwerte der Methode " + met.getName()
                        + " wurde nicht initialisiert.");
            }
            // Resolving the parameter types can fail when a type name cannot be loaded. That
            // failure becomes a validation error, with the exception message appended straight
            // after the method name.
            Class<?>[] paramTypes = null;
            try {
                paramTypes = met.getParameterTypes();
            }
            catch (ClassNotFoundException e) {
                throw new KonfigurationValidationException("Fehler in Methode " + met.getName() + e.getMessage());
            }
            for (TestSet testSet : met.getTestSets()) {
                if (testSet.getTestwerte() == null) {
                    throw new KonfigurationValidationException("Die Liste der Testwerte eines Testsets wurde nicht initialisiert.");
                }
                // count walks the test values in step with the parameter types. Test values beyond
                // the number of parameters are never checked.
                int count = 0;
                if (paramTypes != null) {
                    // jeder Testwert muss in den Typ des zugehoerigen Parameters konvertierbar sein
                    for (Class<?> clas : paramTypes) {

                        try {
                            // The converted value is discarded. Only whether the conversion throws
                            // matters.
                            ConvertUtils.convert(testSet.getTestwerte().get(count), clas);
                        }
                        catch (Throwable e) {

                            // A missing test value also ends up here, because get(count) throws
                            // and the Throwable catch handles it, so the message falls back to a
                            // position. Example: two parameter types and one test value give count
                            // 1 on the second pass, get(1) fails, and the message names "Nr. 2".
                            throw new KonfigurationValidationException("Der Testwert " + (count < testSet.getTestwerte().size()
                                    ? testSet.getTestwerte().get(count) : "Nr. " + (count + 1)) + " der Methode "
                                    + met.getName() + " konnte nicht konvertiert werden");
                        }
                        // count advances only after a successful conversion, so it always points
                        // at the value for the current parameter.
                        count += 1;
                    }
                }
            }
        }
    }
}
