package at.letto.plugins.codecheck.bewertungSprachen;

import at.letto.plugins.codecheck.bewertungSprachen.checkModule.DynamicCodeCheckerJava;
import at.letto.plugins.codecheck.bewertungSprachen.checkModule.StaticCodeCheckerJava;
import at.letto.plugins.codecheck.exceptions.KonfigurationValidationException;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.CheckMethode;
import at.letto.plugins.codecheck.konfiguration.TestSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Klasse JavaBewerter verwendet die StaticCodeChecker- und DynamicCodeChecker-Klassen, um ein Java-Programm zu bewerten. Das Attribut endbewertung
 * speichert ab, welche Bewertung zum Schluss herauskommen soll.
 * 
 * 
 */
public class JavaBewerter implements Bewerter {
    /**
     * These fields hold the state of a single evaluation and are reset by initVariables. One
     * instance can therefore run only one evaluation at a time.
     */
    private double gesamtpunkte;
    private double punkteErreicht;
    private List<String> bewertungBegründung;
    private Bewertung endbewertung;

    private boolean dynamicCodeCheck;

    private void initVariables() {
        gesamtpunkte = 0;
        punkteErreicht = 0;
        bewertungBegründung = new ArrayList<>();
        endbewertung = new Bewertung();
        dynamicCodeCheck = true;
    }

    /**
     * Mithilfe der Funktion macheBewertung werden jegliche Punkte vergeben (statische und dynamische Code-Pruefung).
     * 
     * @param programm
     *            Gibt das Programm an, welches bewertet werden soll.
     * @param bewertungConf
     *            Gibt die zu verwendende Bewertungskonfiguration an.
     * 
     * @return Gibt die Endbewertung des Programmes zurueck.
     * 
     * @throws KonfigurationValidationException
     * @see at.letto.plugins.codecheck.bewertungSprachen.Bewerter#macheBewertung(java.lang.String,
     *      at.letto.plugins.codecheck.konfiguration.BewertungConfiguration)
     */
    @Override
    public Bewertung macheBewertung(String programm, BewertungConfiguration bewertungConf) throws KonfigurationValidationException {
        // Validation runs before the reset, so an invalid configuration throws without touching
        // the state of the previous evaluation.
        BewerterInputValidierung.validateConfiguration(bewertungConf);
        initVariables();
        /* Zunaechst komprimiert die Funktion macheBewertung das Programm/ den Mustercode auf eine Liste der relevanten Zeilen. */
        programm = compressCode(programm);
        // The passed configuration is modified. The Mustercode is stored compressed, later also
        // without its package statement, and the dynamic points may be recomputed.
        bewertungConf.setMustercode(compressCode(bewertungConf.getMustercode()));

        boolean musterCodeCompiles = false;
        boolean programmCompiles = false;
        // Stays true when imports are not checked, so the dynamic check then goes ahead.
        boolean importsOk = true;

        StaticCodeCheckerJava staticChecker = new StaticCodeCheckerJava(programm, bewertungConf);

        if (bewertungConf.isCheckImports()) {
            importsOk = staticChecker.checkImports();
        }
        if (bewertungConf.getKeywords() != null && bewertungConf.getKeywords().size() > 0) {
            /* Danach ueberprueft die Klasse die Schluesselwoerter. */
            Bewertung schluesselwortBewertung = staticChecker.checkKeywords();
            aktualisiereBewertung(schluesselwortBewertung);
        }

        if (bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
            /* Jetzt folgt der Code-Style-Checker. */
            Bewertung styleBewertung = staticChecker.checkStyle();
            aktualisiereBewertung(styleBewertung);

        }
        if (bewertungConf.isDynamicCodecheckActivated()) {
            // The package statement is removed only for compiling. The static checks above have
            // already seen the program with it.
            programm = removePackage(programm);
            bewertungConf.setMustercode(removePackage(bewertungConf.getMustercode()));

            DynamicCodeCheckerJava dynamicCodeChecker = new DynamicCodeCheckerJava(programm, staticChecker.getProgramName(), bewertungConf);
            Class<?> compiledCode = dynamicCodeChecker.compileCode();
            Class<?> compiledMustercode = dynamicCodeChecker.compileMustercode();
            if (compiledMustercode != null)
                musterCodeCompiles = true;
            if (compiledCode != null)
                programmCompiles = true;
            Bewertung bewertung = new Bewertung();
            int gesPunkte;
            int methodenPunkte = 0;
            for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
                methodenPunkte += met.getPunkte();
            }

            /* Hier werden die dynamischen Pruefungen durchgefuehrt. */
            bewertung.setErgebnis(0);
            bewertung.setName("Dynamische Codeprüfung");
            bewertung.getBegruendung().add(bewertung.getName());
            if (musterCodeCompiles) {
                gesPunkte = 0;
                if (bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
                    gesPunkte += bewertungConf.getDynamicCheckPunkte();
                }
                else {
                    // For test-set checks, the total is the sum of the test-set points and is
                    // written back into the configuration. For example, sets of 2 and 3 points
                    // store 5.
                    for (TestSet set : bewertungConf.getDynamicCheckTestsets()) {
                        gesPunkte += set.getPunkte();
                    }
                    bewertungConf.setDynamicCheckPunkte(gesPunkte);
                }
                if (programmCompiles) {
                    if (importsOk) {
                        try {
                            // The checker's result replaces the prepared entry. If the checker
                            // throws, the prepared entry stays at 0 of 0 points.
                            bewertung = dynamicCodeChecker.macheBewertung();
                        }
                        catch (Exception e) {
                            // Fehler der dynamischen Pruefung werden ignoriert
                        }
                    }
                    else {
                        // All possible points, dynamic plus method points, count as the total
                        // while 0 are reached. For example, 5 + 3 gives 0 of 8.
                        bewertung.setGesamtpunkte(gesPunkte + methodenPunkte);
                        bewertung.getBegruendung().add(
                                "Die dynamische Codeprüfung konnte nicht durchgeführt werden, da verbotene Import verwendet wurden. Deshalb werden hierfür 0 Punkte gegeben.");
                    }
                }
                else {
                    bewertung.setGesamtpunkte(gesPunkte + methodenPunkte);
                    bewertung.getBegruendung()
                            .add("Die dynamische Codeprüfung konnte nicht durchgeführt werden, da der Programmcode nicht kompilierbar ist. Deshalb werden hierfür 0 Punkte gegeben.");
                }
            }
            else {
                // If the Mustercode does not compile, the dynamic part counts as 0 of 0, so it
                // does not lower the student's score.
                bewertung.setGesamtpunkte(0);
                bewertung.getBegruendung().add(
                        "Der Mustercode konnte nicht kompiliert werden, deshalb wird die dynamische Codeprüfung nicht gewertet.");

            }
            aktualisiereBewertung(bewertung);
        }
        setEndbewertung();
        checkEndbewertungForWrongMustercode(bewertungConf);
        return endbewertung;

    }

    /**
     * Die Funktion compressCode extrahiert aus einem String die "relevanten" Zeilen, das heisst jegliche Zeilen, die nicht leer sind.
     * 
     * @param code
     *            gibt den zu komprimierenden String an.
     * 
     * @return Gibt die relevanten Zeilen als String zurueck.
     */
    private String compressCode(String code) {
        Scanner sc = new Scanner(code);
        String next;
        String newCode = "";
        // Scanner.nextLine drops the line terminators, so \r\n, \n and \r input all become \n
        // lines. Lines that are empty or contain only whitespace are dropped; for example,
        // "a\r\n\r\n  \nb" becomes "a\nb\n". Every kept line ends with \n, including the last, and
        // empty input gives "".
        while (sc.hasNextLine()) {
            next = sc.nextLine();
            if (!(next.equals("\r\n")) && next.trim().length() > 0 && !(next.trim().equals("\r")))
                newCode = newCode + next + "\n";
        }
        sc.close();
        return newCode;
    }

    /**
     * Die Funktion removePackage entfernt einen eventuell vorhandenen Java-Package-Befehl aus dem Programm.
     * 
     * @param programm
     *            Gibt das Programm an, in dem der Package-Befehl entfernt werden soll.
     * 
     * @return Gibt das veraenderte Programm zurueck.
     */
    private String removePackage(String programm) {
        // Only the first match is removed: from the word package up to the next semicolon,
        // wherever it occurs in the text.
        String regex = "package[^;]*;";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(programm);
        String newProgramm = programm;
        if (matcher.find()) {
            newProgramm = programm.substring(0, matcher.start());
            newProgramm = newProgramm + programm.substring(matcher.end());
        }
        return newProgramm;
    }

    /**
     * Die Funktion aktualisiereBewertung fuegt einer Teilbewertung der Endbewertung hinzu.
     * 
     * @param subbewertung
     *            Gibt die Substbewertung an, die hinzugefuegt werden soll.
     */
    private void aktualisiereBewertung(Bewertung subbewertung) {
        endbewertung.addBewertung(subbewertung);
        punkteErreicht += subbewertung.getErgebnis();
        gesamtpunkte += subbewertung.getGesamtpunkte();
        bewertungBegründung.add(subbewertung.getName());
        bewertungBegründung.addAll(subbewertung.getBegruendung());
        // Each added part overwrites the output, so the final result carries the output of the
        // last part added, even if that output is empty.
        endbewertung.setOutput(subbewertung.getOutput());

    }

    /**
     * Die Funktion setEndbewertung setzt die endbewertung mit Namen, Ergebnissen, Begruendung und Punkte.
     */
    private void setEndbewertung() {
        endbewertung.setName("Gesamtbewertung");

        // Only the reached points are clamped; for example, -2 of 10 becomes 0 of 10.
        if (punkteErreicht < 0)
            punkteErreicht = 0;
        endbewertung.setErgebnis(punkteErreicht);
        // For each part, the reasons list holds the part's name followed by its reasons, in the
        // order the parts were added.
        endbewertung.setBegruendung(bewertungBegründung);
        endbewertung.setGesamtpunkte(gesamtpunkte);
    }

    /**
     * Mithilfe von testMustercode wird die Bewertungs-Konfiguration getestet (im Hinblick auf die statische und dynamische Code-Pruefung).
     * 
     * @param bewertungConf
     *            Uebergibt die Bewertungskonfiguration (sollte eine Bewertungskonfiguration sein, die nicht abgespeichert wird)
     * @return Gibt die Bewertung des Mustercodes zurueck
     * @throws KonfigurationValidationException
     */
    @Override
    public Bewertung testMustercode(BewertungConfiguration bewertungConf) throws KonfigurationValidationException {
        BewerterInputValidierung.validateConfiguration(bewertungConf);
        initVariables();

        bewertungConf.setMustercode(compressCode(bewertungConf.getMustercode()));

        // Here the static checks run on the Mustercode itself.
        StaticCodeCheckerJava staticChecker = new StaticCodeCheckerJava(bewertungConf.getMustercode(), bewertungConf);
        if (bewertungConf.isCheckImports()) {
            // If the Mustercode fails the import check, its dynamic test below is skipped.
            dynamicCodeCheck = staticChecker.checkImports();
        }
        if (bewertungConf.getKeywords() != null && bewertungConf.getKeywords().size() > 0) {
            /* Danach ueberprueft die Klasse die Schluesselwoerter. */
            Bewertung schluesselwortBewertung = staticChecker.checkKeywords();

            aktualisiereBewertung(schluesselwortBewertung);
        }

        if (bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
            /* Jetzt folgt der Code-Style-Checker. */
            Bewertung styleBewertung = staticChecker.checkStyle();

            aktualisiereBewertung(styleBewertung);

        }
        boolean musterCodeCompiles = false;

        /* Hier werden die dynamischen Pruefungen durchgefuehrt. */
        if (dynamicCodeCheck && bewertungConf.isDynamicCodecheckActivated()) {
            bewertungConf.setMustercode(removePackage(bewertungConf.getMustercode()));
            int gesPunkte = 0;
            if (bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
                gesPunkte += bewertungConf.getDynamicCheckPunkte();
            }
            else {
                for (TestSet set : bewertungConf.getDynamicCheckTestsets()) {
                    gesPunkte += set.getPunkte();
                }
                bewertungConf.setDynamicCheckPunkte(gesPunkte);
            }

            // The program is empty because only the Mustercode is compiled and tested here.
            DynamicCodeCheckerJava dynamicCodeChecker = new DynamicCodeCheckerJava("", staticChecker.getProgramName(), bewertungConf);
            Class<?> compiledMustercode = dynamicCodeChecker.compileMustercode();
            if (compiledMustercode != null) {
                musterCodeCompiles = true;
            }
            if (musterCodeCompiles) {
                try {
                    Bewertung b = dynamicCodeChecker.testeMustercode();
                    aktualisiereBewertung(b);
                }
                catch (Throwable e) {
                    // Any failure while testing the Mustercode, errors included, is reported as a
                    // configuration problem.
                    throw new KonfigurationValidationException(e.getMessage());
                }
            }

        }
        // Bewertung bei verbotenen Imports und wenn der Mustercode nicht kompiliert

        if (bewertungConf.isDynamicCodecheckActivated() && !dynamicCodeCheck) {
            Bewertung bewertung = new Bewertung();
            int methodenPunkte = 0;
            for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
                methodenPunkte += met.getPunkte();
            }
            bewertung.setErgebnis(0);
            bewertung.setName("Dynamische Codeprüfung");
            bewertung.getBegruendung().add(bewertung.getName());
            bewertung.setGesamtpunkte(bewertungConf.getDynamicCheckPunkte() + methodenPunkte);
            bewertung.getBegruendung().add("Es wurden verbotene Imports verwendet.");
            bewertung.getBegruendung().add("Deshalb wird die gesamte dynamische Codeprüfung mit 0 Punkte bewertet.");
            aktualisiereBewertung(bewertung);
        }

        else if (bewertungConf.isDynamicCodecheckActivated() && !musterCodeCompiles) {
            Bewertung bewertung = new Bewertung();
            int methodenPunkte = 0;
            for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
                methodenPunkte += met.getPunkte();
            }

            bewertung.setErgebnis(0);
            bewertung.setName("Dynamische Codeprüfung");
            bewertung.getBegruendung().add(bewertung.getName());
            bewertung.setGesamtpunkte(bewertungConf.getDynamicCheckPunkte() + methodenPunkte);
            bewertung.getBegruendung()
                    .add("Der Mustercode konnte nicht kompiliert werden, deshalb wird die dynamische Codeprüfung nicht gewertet.");
            aktualisiereBewertung(bewertung);
        }

        setEndbewertung();
        return endbewertung;
    }

    /**
     * Berechnet die Sollpunkte der dynamischen Codepruefung; das Ergebnis wird derzeit nicht ausgewertet.
     */
    private void checkEndbewertungForWrongMustercode(BewertungConfiguration bewertungConf) throws KonfigurationValidationException {

        int sollPunkte = 0;

        if (bewertungConf.isDynamicCodecheckActivated()) {
            if (bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN) {
                sollPunkte += bewertungConf.getDynamicCheckPunkte();
            }
            else {
                for (TestSet set : bewertungConf.getDynamicCheckTestsets()) {
                    sollPunkte += set.getPunkte();
                }
            }

            for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
                sollPunkte += met.getPunkte();
            }

        }

    }

}
