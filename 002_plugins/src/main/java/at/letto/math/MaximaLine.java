/*
 * Wraps the text output of one Maxima call and offers mHTML, which escapes text for comparison
 * with stored HTML.
 */
package at.letto.math;

/** Ein- und Ausgabe eines Maxima-Aufrufs */
public class MaximaLine {

    private final String out;

    public MaximaLine(String out) { this.out = out; }

    public String getOut() { return out; }

    /** Text für den Vergleich mit gespeichertem HTML: Sonderzeichen als HTML-Entities */
    public static String mHTML(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case 'ä': sb.append("&auml;"); break;
                case 'ö': sb.append("&ouml;"); break;
                case 'ü': sb.append("&uuml;"); break;
                case 'Ä': sb.append("&Auml;"); break;
                case 'Ö': sb.append("&Ouml;"); break;
                case 'Ü': sb.append("&Uuml;"); break;
                case 'ß': sb.append("&szlig;"); break;
                // Other characters from 128 upwards become numeric entities, for example µ as
                // &#181;. A character outside the BMP gives one entity per surrogate half.
                default: sb.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
            }
        }
        return sb.toString();
    }
}
