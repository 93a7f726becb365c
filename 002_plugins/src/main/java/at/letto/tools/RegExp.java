package at.letto.tools;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/** Hilfsmethoden für reguläre Ausdrücke */
public class RegExp {

    /** alle Treffer von regex in text */
    public static List<MatchResult> findMatches(String regex, String text) {
        // Never null: a null text gives an empty list.
        List<MatchResult> ret = new Vector<>();
        if (text == null) return ret;
        // An invalid regex throws PatternSyntaxException. toMatchResult keeps a snapshot that
        // later find calls don't change.
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) ret.add(m.toMatchResult());
        return ret;
    }

    /** erster Treffer von regex in text oder null */
    public static MatchResult findMatchFirst(String regex, String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.toMatchResult() : null;
    }
}
