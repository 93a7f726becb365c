package at.letto.data.dto.beurteilung;

import lombok.Getter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein Eintrag der Unterbeurteilungen einer Beurteilungsart, z.B. "!Test*(2)": "!" kennzeichnet
 * eine verpflichtende, "*" eine als Onlinetest durchführbare Unterbeurteilung,
 * der Faktor steht in Klammern oder nach ":" (Standard 1).
 */
@Getter
public class SubBeurteilung {
    /**
     * Group 1 is the name (non-greedy), group 2 a factor in parentheses, group 3 one after ":".
     * Decimal point or comma, e.g. "Test (1,5)" gives Test and 1.5.
     */
    private static final Pattern FAKTOR = Pattern.compile("^(.*?)\\s*(?:\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*\\)|:\\s*([0-9]+(?:[.,][0-9]+)?))\\s*$");

    private final String name;
    private final double faktor;
    private final boolean onlineTest;

    public SubBeurteilung(String sub) {
        String s = sub == null ? "" : sub.trim();
        // Read before the markers are stripped.
        onlineTest = s.contains("*");
        // "!" and "*" are removed anywhere in the text, not only at the ends.
        s = s.replaceAll("[!*]", "").trim();
        double f = 1;
        Matcher m = FAKTOR.matcher(s);
        // Without a match the whole text is the name and the factor stays 1, e.g. "Test:" keeps
        // its colon.
        if (m.matches()) {
            s = m.group(1).trim();
            f = Double.parseDouble((m.group(2) != null ? m.group(2) : m.group(3)).replace(",", "."));
        }
        name = s;
        faktor = f;
    }
}
