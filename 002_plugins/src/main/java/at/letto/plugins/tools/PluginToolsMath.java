package at.letto.plugins.tools;

import at.letto.math.dto.ToleranzDto;

/**
 * mathematische Hilfsmethoden für Plugins
 */
public class PluginToolsMath {

    /**
     * Vergleicht zwei Zahlen mit der Toleranz, relativ bezogen auf den größeren Betrag oder absolut
     */
    public static boolean equals(Double a, Double b, ToleranzDto toleranz) {
        // Two nulls count as equal, a single null never does.
        if (a == null || b == null) return a == b;
        // The exact match also covers equal infinities, where a - b would be NaN.
        if (a.equals(b)) return true;
        double diff = Math.abs(a - b);
        // For a relative tolerance of 0.01, 100 and 101 are equal because diff 1 <= 0.01 * 101 =
        // 1.01.
        if (toleranz.relativ()) return diff <= toleranz.getToleranz() * Math.max(Math.abs(a), Math.abs(b));
        return diff <= toleranz.getToleranz();
    }

    /**
     * Zerlegt eine Liste wie "[1.5, 2, 3]" oder "{1;2;3}" in ihre Elemente
     */
    private static String[] split(String s) {
        // One opening and one closing bracket of any kind are removed. They need not match.
        s = s.trim().replaceAll("^[\\[{(]\\s*|\\s*[\\]})]$", "");
        if (s.length() == 0) return new String[0];
        // "[1.5, 2; 3]" gives "1.5", "2", "3". An empty list gives an empty array. A non-number
        // makes the parse methods throw NumberFormatException.
        return s.split("\\s*[,;]\\s*|\\s+");
    }

    public static double[] parsedoubleArray(String s) {
        String[] w = split(s);
        double[] ret = new double[w.length];
        for (int i = 0; i < w.length; i++) ret[i] = Double.parseDouble(w[i]);
        return ret;
    }

    public static int[] parseintArray(String s) {
        String[] w = split(s);
        int[] ret = new int[w.length];
        for (int i = 0; i < w.length; i++) ret[i] = Integer.parseInt(w[i]);
        return ret;
    }
}
