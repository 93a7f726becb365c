package at.letto.math.html;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the HTML of question texts: how a text is read (HTMLPARSEMODE), decoding and
 * encoding of character entities, colours as HTML colour codes.
 */
public class HTMLParser {

    /** GUI: HTML from the editor; TEXT: plain text (line breaks become &lt;br&gt;); XML: HTML from an XML import */
    public enum HTMLPARSEMODE { GUI, TEXT, XML }

    /**
     * Names are case-sensitive, e.g. auml and Auml differ.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        // Pairs of entity name and character; the array must keep an even length.
        String[] e = {"lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "deg", "°",
                "divide", "÷", "times", "×", "auml", "ä", "ouml", "ö", "uuml", "ü", "Auml", "Ä", "Ouml", "Ö", "Uuml", "Ü",
                "szlig", "ß", "euro", "€", "micro", "µ", "Omega", "Ω", "pi", "π", "plusmn", "±", "sup2", "²", "sup3", "³",
                "middot", "·", "lsqb", "[", "rsqb", "]", "sol", "/", "bsol", "\\", "ndash", "–", "mdash", "—", "hellip", "…"};
        for (int i = 0; i < e.length; i += 2) ENTITIES.put(e[i], e[i + 1]);
    }

    /** colour as "#rrggbb" */
    public static String HTMLcolor(Color c) {
        // Alpha is dropped and null gives "", e.g. red 255, green 128, blue 0 gives "#ff8000".
        return c == null ? "" : String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** editor text as HTML for an XML export (well-formed, entities normalised) */
    public static String GUIToXML(String gui) {
        return HTMLnode.parse(gui, HTMLPARSEMODE.GUI).toHTML(true);
    }

    /** replaces character entities (&amp;lt; &amp;#176; &amp;#xB0; ...) by their characters; unknown ones stay */
    public static String decodeEntities(String s) {
        // Without an '&' the same string comes back.
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Requires a name of 1 to 10 characters, so a lone '&' far from the next ';' stays as
            // it is.
            if (semi > i + 1 && semi - i < 12) {
                String name = s.substring(i + 1, semi);
                String rep = null;
                try {
                    // A bad number or an out-of-range code point raises an
                    // IllegalArgumentException, and the entity is left unchanged, e.g. "&#xZZ;".
                    if (name.startsWith("#x") || name.startsWith("#X")) rep = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                    else if (name.startsWith("#")) rep = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                    else rep = ENTITIES.get(name);
                } catch (IllegalArgumentException ignore) { }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** text for HTML: &amp;, &lt;, &gt; and, in attributes, &quot; as entities; a no-break space as &amp;nbsp; */
    public static String encodeEntities(String s, boolean attribut) {
        StringBuilder sb = new StringBuilder();
        // Apostrophes are not escaped, so attribute values must be written in double quotes.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\u00a0': sb.append("&nbsp;"); break;
                case '"': sb.append(attribut ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
