/*
 * Converts between plain text and XML-escaped text and decodes URL-encoded text. On null input the
 * XML methods return an empty string, while URLtoString returns null.
 */
package at.letto.tools.html;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Umwandlungen zwischen Text, XML und URLs */
public class HTMLtool {

    /** maskiert die Sonderzeichen von XML */
    public static String StringToXML(String s) {
        if (s == null) return "";
        // & must be replaced first, otherwise the & of the entities inserted afterwards would be
        // escaped again, turning < into &amp;lt; instead of &lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** entfernt eine CDATA-Klammer und wandelt die Entities von XML (auch &#nn; und &#xnn;) in Zeichen um */
    public static String XMLToString(String s) {
        if (s == null) return "";
        Matcher c = Pattern.compile("^\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*$", Pattern.DOTALL).matcher(s);
        // A text wrapped entirely in one CDATA section is returned as it is, without any entity
        // decoding.
        if (c.find()) return c.group(1);
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|quot|apos|amp|nbsp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "amp": r = "&"; break;
                case "nbsp": r = "\u00a0"; break;
                // Numeric entities give their code point, so &#x41; and &#65; both become A; code
                // points above U+FFFF become two chars.
                default: r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            // quoteReplacement keeps a decoded $ or backslash from being read as a group reference
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** dekodiert einen URL-kodierten Text (%xx), ein + bleibt erhalten */
    public static String URLtoString(String s) {
        if (s == null) return null;
        try {
            // Turning + into %2B keeps it a plus sign, because URLDecoder would otherwise decode
            // it as a space; a malformed % sequence makes the method return the input unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
