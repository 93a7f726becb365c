/*
 * Scores a program's source against the configured keyword rules: checkKeywords counts each rule's
 * regex matches with countRegexInProgram and turns the count into points, while subclasses supply
 * the import check and the style check. The source and configuration are stored by the constructor
 * and read by these checks.
 */
package at.letto.plugins.codecheck.bewertungSprachen.checkModule;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.Schluesselwort;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class StaticCodeChecker {

    protected String programm;
    protected BewertungConfiguration bewertungConf;

    public StaticCodeChecker(String program, BewertungConfiguration bewertungConf) {
        this.programm = program;
        this.bewertungConf = bewertungConf;
    }

    public abstract boolean checkImports();

    public abstract Bewertung checkStyle();

    /**
     * Builds one sub-Bewertung per keyword plus a parent. The parent's result is the sum of the
     * sub-results, and its total is the sum of points of the keywords whose regex compiled. An
     * empty keyword list yields 0 of 0.
     */
    public Bewertung checkKeywords() {
        ArrayList<Schluesselwort> keywords = this.bewertungConf.getKeywords();
        Bewertung bewertung = new Bewertung();
        double endergebnisMoeglich = 0.0;
        double endergebnis = 0.0;
        List<String> endBegruendung = new ArrayList<>();
        for (Schluesselwort keyword : keywords) {
            double zwischenergebnis = 0.0;
            String zwischenBegruendung = "";
            try {
                int von = keyword.getVon();
                int bis = keyword.getBis();

                // The regex is compiled before the points are added to the possible total, so an
                // invalid regex throws here and its points never enter endergebnisMoeglich.
                int ergebnisSchluesselwort = countRegexInProgram(this.programm, keyword.getAusdruck());
                endergebnisMoeglich += keyword.getPunkte();
                if (keyword.getArt() == Schluesselwort.SchluesselwortArt.RELEVANT) {
                    // A required expression passes when its count is at least von and at most bis,
                    // and a bis below von means no upper limit. For example, von 2, bis 0 and 5
                    // matches earns the full points.
                    if (ergebnisSchluesselwort >= von && (ergebnisSchluesselwort <= bis || bis < von)) {
                        zwischenergebnis += keyword.getPunkte();
                        zwischenBegruendung += "OK";
                    } else {
                        zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " wird nicht vollständig erfüllt. ";
                        double teilergebnis = -Math.abs(keyword.getAbzug());
                        if (keyword.isTeilpunkte()) {
                            // Partial credit scales the points by how much of the minimum was
                            // reached. Points 4, von 4, 1 match and abzug 1 give -1 + 4·1/4 = 0,
                            // so no deduction text is added. A count above bis caps the ratio at
                            // 1, giving points minus abzug.
                            teilergebnis += keyword.getPunkte() * (von == 0 ? 1.0 : (double) Math.min(von, ergebnisSchluesselwort) / von);
                            zwischenBegruendung += "Es werden Teilpunkte gegeben. ";
                        }
                        if (teilergebnis < 0) {
                            zwischenBegruendung = zwischenBegruendung + "Aufgrund des Verstoßes werden " + Math.abs(teilergebnis) + " Punkte abgezogen.";
                        }
                        zwischenergebnis += teilergebnis;
                    }
                } else {
                    // For any other kind, the same range marks a forbidden use: a count inside it
                    // costs points, and a count outside it earns the full points.
                    if (ergebnisSchluesselwort >= von && (bis < von || ergebnisSchluesselwort <= bis)) {
                        double abzug;
                        if (keyword.isTeilpunkte()) {
                            // With partial scoring the deduction grows per match, e.g. abzug 0.5
                            // and 3 matches deduct 1.5. The sign of abzug is dropped by Math.abs
                            // below.
                            abzug = ergebnisSchluesselwort * keyword.getAbzug();
                        } else {
                            abzug = keyword.getAbzug();
                        }
                        zwischenBegruendung = zwischenBegruendung + "Der Ausdruck: " + keyword.getAusdruck() + " wird " + ergebnisSchluesselwort + " Mal verwendet. Daher werden " + Math.abs(abzug) + " Punkte abgezogen.";
                        zwischenergebnis -= Math.abs(abzug);
                    } else {
                        zwischenergebnis += keyword.getPunkte();
                        zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " wird nicht, oder nicht wie vorgeschrieben verwendet.";
                    }
                }
                List<String> zwischenBegruendungList = new ArrayList<>();
                zwischenBegruendungList.add(zwischenBegruendung);
                bewertung.addBewertung(new Bewertung(keyword.getAusdruck(), zwischenergebnis, zwischenBegruendungList, keyword.getPunkte()));
            } catch (PatternSyntaxException e) {
                zwischenBegruendung += "Der Ausdruck: " + keyword.getAusdruck() + " ist kein gültiger Regex, deshalb werden diese Punkte nicht gewertet.";
                List<String> zwischenBegruendungList = new ArrayList<>();
                zwischenBegruendungList.add(zwischenBegruendung);
                bewertung.addBewertung(new Bewertung(keyword.getAusdruck(), 0.0, zwischenBegruendungList, 0.0));
            }

            endBegruendung.add(zwischenBegruendung);
            endergebnis += zwischenergebnis;
        }
        bewertung.setName("Schlüsselwörter");
        bewertung.setBegruendung(endBegruendung);
        bewertung.setErgebnis(endergebnis);
        bewertung.setGesamtpunkte(endergebnisMoeglich);
        return bewertung;
    }


    /**
     * Counts non-overlapping matches found by successive find() calls, e.g. regex a+ on "aa b a"
     * gives 2. A malformed regex throws PatternSyntaxException from compile.
     */
    public static int countRegexInProgram(String program, String regex) throws PatternSyntaxException {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(program);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
