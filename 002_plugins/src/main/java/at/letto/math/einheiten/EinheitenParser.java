/*
 * Turns unit strings into Einheit objects and builds the tables they draw on. The static block
 * fills PREFIX and UNITS first, then DIMENSIONS, whose entries are themselves parsed with
 * parseSIEinheit, so that order must stay. parseSIEinheit runs a Parse over the string, cuts each
 * run of letters into prefix+symbol tokens via splitRun and token, and sums exponents in a map
 * keyed by prefix plus unit name. optEinheit goes the other way, from a dimension vector to a
 * short readable unit, and getSIDimension maps a variable name to a physical quantity by its
 * leading formula symbol.
 */
package at.letto.math.einheiten;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads unit strings into Einheit objects and holds the tables behind them: the SI prefixes, the
 * named units with their factor and dimension, and the physical quantities with their usual
 * formula symbol and SI unit.
 * <p>
 * Syntax: units are written one after another ("Vs", "kWh"), or joined by '*', '·', '.' or a space;
 * everything after '/' is in the denominator ("Vs/Am" = V*s/(A*m)); exponents follow with or
 * without '^' ("m^2", "m2", "s^-1", "s-1", "m²"); parentheses group ("W/(m*K)").
 */
public class EinheitenParser {

    /** SI base dimensions, in the order of all dimension arrays */
    public static final String[] BASIS = {"m", "kg", "s", "A", "K", "mol", "cd"};

    /** SI prefixes and their factors */
    static final Map<String, Double> PREFIX = new LinkedHashMap<>();

    /** named units by symbol */
    static final Map<String, Def> UNITS = new LinkedHashMap<>();

    /** physical quantities, longest formula symbol first */
    private static final List<PhysicalDimension> DIMENSIONS = new ArrayList<>();

    /** units tried by getOptEinheit, in order of preference */
    private static final String[] OPT = {"V", "A", "Ohm", "W", "J", "N", "Pa", "Hz", "F", "H", "C", "S", "T", "Wb"};

    /** a named unit: symbol, factor to SI, SI dimension, SI value of its zero point, whether prefixes are allowed */
    static final class Def {
        final String name, tex, gui;
        final double faktor, offset;
        final double[] dim;
        final boolean prefix;

        /**
         * dim is a space-separated list such as "kg m2 s-3 A-1": each token is split into base and
         * trailing signed integer, so "s-3" sets dim[2] = -3 and "kg" alone gives exponent 1; ""
         * leaves all zeros, as for rad.
         */
        Def(String name, String tex, String gui, double faktor, String dim, double offset, boolean prefix) {
            this.name = name;
            this.tex = tex;
            this.gui = gui;
            this.faktor = faktor;
            this.offset = offset;
            this.prefix = prefix;
            this.dim = new double[BASIS.length];
            // trim is needed because splitting an empty or padded string would otherwise yield an
            // empty token, which is skipped.
            for (String d : dim.trim().split("\\s+")) {
                if (d.isEmpty()) continue;
                String b = d.replaceAll("-?\\d+$", "");
                String e = d.substring(b.length());
                for (int i = 0; i < BASIS.length; i++)
                    if (BASIS[i].equals(b)) this.dim[i] = e.isEmpty() ? 1 : Integer.parseInt(e);
            }
        }
    }

    static {
        // Pairs of prefix and factor; the empty prefix with factor 1 must exist because
        // Teil.faktor looks up PREFIX for unprefixed factors too, and three spellings of micro
        // share 1e-6.
        String[] p = {"Y", "1e24", "Z", "1e21", "E", "1e18", "P", "1e15", "T", "1e12", "G", "1e9", "M", "1e6", "k", "1e3",
                "h", "1e2", "da", "1e1", "", "1", "d", "1e-1", "c", "1e-2", "m", "1e-3", "µ", "1e-6", "μ", "1e-6", "u", "1e-6",
                "n", "1e-9", "p", "1e-12", "f", "1e-15", "a", "1e-18", "z", "1e-21", "y", "1e-24"};
        for (int i = 0; i < p.length; i += 2) PREFIX.put(p[i], Double.parseDouble(p[i + 1]));
        String v = "kg m2 s-3 A-1", ohm = "kg m2 s-3 A-2", j = "kg m2 s-2", w = "kg m2 s-3";
        def("m", 1, "m");
        // Gram carries factor 1e-3 with dimension kg, so "kg" parses as prefix k on g and gets
        // factor 1e3 * 1e-3 = 1.
        def("g", 1e-3, "kg");
        def("s", 1, "s");
        def("A", 1, "A");
        def("K", 1, "K");
        def("mol", 1, "mol");
        def("cd", 1, "cd");
        def("Hz", 1, "s-1");
        def("N", 1, "kg m s-2");
        def("Pa", 1, "kg m-1 s-2");
        def("J", 1, j);
        def("W", 1, w);
        def("VA", 1, w);
        def("var", 1, w);
        // One watt-hour is 3600 J, hence factor 3600 on the energy dimension.
        def("Wh", 3600, j);
        def("eV", 1.602176634e-19, j);
        def("C", 1, "s A");
        def("V", 1, v);
        def("F", 1, "kg-1 m-2 s4 A2");
        // All three Ohm spellings share one Def whose name is "Ohm", so "Ω" and "Ohm" end up under
        // the same map key when parsed and print the same.
        UNITS.put("Ohm", new Def("Ohm", "\\Omega ", "Ω", 1, ohm, 0, true));
        UNITS.put("Ω", UNITS.get("Ohm"));
        UNITS.put("\u2126", UNITS.get("Ohm"));
        def("S", 1, "kg-1 m-2 s3 A2");
        def("Wb", 1, "kg m2 s-2 A-1");
        def("T", 1, "kg s-2 A-1");
        def("H", 1, "kg m2 s-2 A-2");
        def("l", 1e-3, "m3");
        def("L", 1e-3, "m3");
        def("bar", 1e5, "kg m-1 s-2");
        def("lm", 1, "cd");
        def("lx", 1, "cd m-2");
        def("Bq", 1, "s-1");
        def("Gy", 1, "m2 s-2");
        def("rad", 1, "");
        // Time units forbid prefixes, so token rejects e.g. "kh"; "h" is both hecto and hour, and
        // the exact match in token makes a bare "h" the hour.
        UNITS.put("min", new Def("min", "min", "min", 60, "s", 0, false));
        UNITS.put("h", new Def("h", "h", "h", 3600, "s", 0, false));
        UNITS.put("d", new Def("d", "d", "d", 86400, "s", 0, false));
        UNITS.put("°", new Def("°", "^\\circ ", "°", Math.PI / 180, "", 0, false));
        UNITS.put("%", new Def("%", "\\%", "%", 0.01, "", 0, false));
        UNITS.put("‰", new Def("‰", "\\permil ", "‰", 0.001, "", 0, false));
        // The offset is the SI value of the unit's zero point: 0 °C = 273.15 K, and for °F 32 *
        // 5/9 + (273.15 - 32 * 5/9) = 273.15 K at 32 °F.
        UNITS.put("°C", new Def("°C", "^\\circ C", "°C", 1, "K", 273.15, false));
        UNITS.put("°F", new Def("°F", "^\\circ F", "°F", 5.0 / 9, "K", 273.15 - 32 * 5.0 / 9, false));

        // Triples of formula symbol, quantity name and unit string; the same letter can be a
        // symbol here and a unit elsewhere (H, S, T, F).
        String[] q = {"U", "Spannung", "V", "u", "Spannung", "V", "I", "Strom", "A", "i", "Strom", "A",
                "R", "Widerstand", "Ohm", "X", "Blindwiderstand", "Ohm", "Z", "Impedanz", "Ohm", "G", "Leitwert", "S",
                "B", "magnetische Flussdichte", "T", "Y", "Admittanz", "S", "C", "Kapazität", "F", "L", "Induktivität", "H",
                "P", "Wirkleistung", "W", "Q", "Ladung", "C", "S", "Scheinleistung", "VA", "W", "Arbeit", "J",
                "E", "elektrische Feldstärke", "V/m", "H", "magnetische Feldstärke", "A/m", "Phi", "magnetischer Fluss", "Wb",
                "D", "elektrische Flussdichte", "C/m^2", "J", "Stromdichte", "A/m^2", "rho", "spezifischer Widerstand", "Ohm*m",
                "kappa", "Leitfähigkeit", "S/m", "gamma", "Leitfähigkeit", "S/m", "f", "Frequenz", "Hz",
                "omega", "Kreisfrequenz", "1/s", "w", "Kreisfrequenz", "1/s", "t", "Zeit", "s", "T", "Periodendauer", "s",
                "tau", "Zeitkonstante", "s", "phi", "Winkel", "°", "alpha", "Winkel", "°", "F", "Kraft", "N",
                "M", "Drehmoment", "N*m", "A", "Fläche", "m^2", "V", "Volumen", "m^3",
                "theta", "Temperatur", "°C", "vartheta", "Temperatur", "°C"};
        for (int i = 0; i < q.length; i += 3) DIMENSIONS.add(new PhysicalDimension(q[i], q[i + 1], parseSIEinheit(q[i + 2])));
        // Longest symbol first makes getSIDimension match greedily, e.g. "tau1" finds tau, not t,
        // and "Phi2" finds Phi (Wb), not P (W); List.sort is stable, so equal lengths keep table
        // order.
        DIMENSIONS.sort((a, b) -> b.getFormelZeichen().length() - a.getFormelZeichen().length());
    }

    /**
     * Plain SI units: TeX and GUI text equal the symbol, no offset, prefixes allowed.
     */
    private static void def(String name, double faktor, String dim) {
        UNITS.put(name, new Def(name, name, name, faktor, dim, 0, true));
    }

    /**
     * The physical quantity a variable name stands for, from its leading formula symbol (the longest
     * that fits), e.g. "Uges" gives the voltage with unit V, "f0" the frequency with Hz; null if none fits.
     */
    public static PhysicalDimension getSIDimension(String var) {
        if (var == null) return null;
        // Case-sensitive prefix test, so "u1" is a voltage and "U1" too, but "ui" also matches
        // "u".
        for (PhysicalDimension d : DIMENSIONS)
            if (var.startsWith(d.getFormelZeichen())) return d;
        return null;
    }

    /** parses a unit string (see class comment); "" and "1" give Einheit.EINS; throws IllegalArgumentException if it is no unit */
    public static Einheit parseSIEinheit(String s) {
        if (s == null) return Einheit.EINS;
        // Quotes are dropped so units written as 'm' or "m" parse alike.
        String t = s.replace("'", "").replace("\"", "").trim();
        if (t.isEmpty() || t.equals("1")) return Einheit.EINS;
        Parse p = new Parse(t);
        // Keying by prefix+name merges repeats: "m*m" gives m^2 and "m/m" gives exponent 0, which
        // the filter below drops, so the result is EINS.
        Map<String, Einheit.Teil> m = new LinkedHashMap<>();
        p.expr(m, 1);
        // expr stops at a ')' it did not open, so "m)s" ends here with the rest quoted in the
        // message.
        if (p.pos < t.length()) throw new IllegalArgumentException("Einheit " + s + " nicht erkannt bei " + t.substring(p.pos));
        List<Einheit.Teil> l = new ArrayList<>();
        for (Einheit.Teil te : m.values()) if (te.exp != 0) l.add(te);
        // Only a lone offset unit with exponent 1 (e.g. "°C") becomes GrundEinheitOffset; "°C^2"
        // or "K/°C" stay a plain Einheit.
        if (l.size() == 1 && l.get(0).exp == 1 && l.get(0).def.offset != 0) return new GrundEinheitOffset(l.get(0));
        return l.isEmpty() ? Einheit.EINS : new Einheit(l);
    }

    /** a readable coherent SI unit for the dimension: a named unit (V, Ohm, ...), possibly with base units when that is shorter, or base units only */
    static Einheit optEinheit(double[] dim) {
        // Cost of writing the dimension in base units only: the sum of absolute exponents, e.g. 6
        // for V/m (kg m s-3 A-1).
        double baseCost = 0;
        for (double d : dim) baseCost += Math.abs(d);
        if (baseCost == 0) return Einheit.EINS;
        Def best = null;
        double bestCost = baseCost;
        for (String o : OPT) {
            Def u = UNITS.get(o);
            double c = 0;
            for (int i = 0; i < dim.length; i++) c += Math.abs(dim[i] - u.dim[i]);
            // An exact match ends the search; otherwise cost is the distance plus 2 for the extra
            // named factor, and strict < keeps the earlier OPT entry on ties. For V/m: V costs 1+2
            // = 3, Ohm and W 4, so V wins and m^-1 is left over.
            if (c == 0) { best = u; break; }
            c += 2;
            if (c < bestCost) { best = u; bestCost = c; }
        }
        List<Einheit.Teil> l = new ArrayList<>();
        // Clone so the caller's dimension array is not changed by the subtraction below.
        double[] rest = dim.clone();
        if (best != null) {
            l.add(new Einheit.Teil("", best, 1));
            for (int i = 0; i < rest.length; i++) rest[i] -= best.dim[i];
        }
        // Mass goes first, and as k on g, so its factor is 1 and it prints as "kg".
        int[] order = {1, 0, 2, 3, 4, 5, 6};
        for (int i : order)
            if (rest[i] != 0) l.add(i == 1 ? new Einheit.Teil("k", UNITS.get("g"), rest[i]) : new Einheit.Teil("", UNITS.get(BASIS[i]), rest[i]));
        return new Einheit(l);
    }

    /** recursive descent over one unit string */
    private static final class Parse {
        final String s;
        int pos = 0;

        Parse(String s) { this.s = s; }

        /** reads factors until ')' or the end; sign -1 puts them into the denominator */
        void expr(Map<String, Einheit.Teil> m, int sign) {
            // A '/' sets the sign for every following factor on this level, so "Vs/Am" puts A and
            // m both in the denominator and "m/s/s" gives m s^-2.
            int sg = sign;
            boolean first = true;
            while (pos < s.length() && s.charAt(pos) != ')') {
                char c = s.charAt(pos);
                if (c == '/') { sg = -sign; pos++; first = false; continue; }
                if (c == '*' || c == '·' || c == '⋅' || c == '.' || c == ' ') {
                    // A separator before any factor, e.g. "*m", is rejected; after '/' first is
                    // false, so "m/ s" passes.
                    if (first) throw new IllegalArgumentException("Einheit " + s + " beginnt mit " + c);
                    pos++;
                    continue;
                }
                first = false;
                if (c == '(') {
                    pos++;
                    Map<String, Einheit.Teil> g = new LinkedHashMap<>();
                    // A group is read into its own map with sign 1, then scaled by its exponent
                    // and the current sign: "W/(m*K)" gives m^-1 K^-1.
                    expr(g, 1);
                    // The group ran to the end of the string without a ')'.
                    if (pos >= s.length()) throw new IllegalArgumentException("Klammer in Einheit " + s + " nicht geschlossen");
                    pos++;
                    double e = exponent();
                    for (Einheit.Teil t : g.values()) add(m, t.prefix, t.def, t.exp * e * sg);
                } else if (c == '1') {
                    // A lone '1' adds nothing, which lets "1/s" read as s^-1.
                    pos++;
                } else {
                    int st = pos;
                    while (pos < s.length() && isUnitChar(s.charAt(pos))) pos++;
                    if (st == pos) throw new IllegalArgumentException("Einheit " + s + " nicht erkannt bei " + s.substring(pos));
                    List<Einheit.Teil> run = splitRun(s.substring(st, pos));
                    if (run == null) throw new IllegalArgumentException("Einheit " + s.substring(st, pos) + " unbekannt");
                    double e = exponent();
                    for (int i = 0; i < run.size(); i++) {
                        Einheit.Teil t = run.get(i);
                        // The exponent binds only to the last symbol of a run: "Vs2" is V s^2,
                        // "kWh" is kW h.
                        add(m, t.prefix, t.def, (i == run.size() - 1 ? e : 1) * sg);
                    }
                }
            }
        }

        private double exponent() {
            if (pos >= s.length()) return 1;
            char c = s.charAt(pos);
            // Superscripts: "m²" gives 2, "s⁻¹" gives -1; a superscript zero cannot start an
            // exponent.
            if ("⁻¹²³⁴⁵⁶⁷⁸⁹".indexOf(c) >= 0) {
                int sgn = 1;
                if (c == '⁻') { sgn = -1; pos++; }
                int e = 0;
                while (pos < s.length() && "⁰¹²³⁴⁵⁶⁷⁸⁹".indexOf(s.charAt(pos)) >= 0) e = 10 * e + "⁰¹²³⁴⁵⁶⁷⁸⁹".indexOf(s.charAt(pos++));
                return sgn * e;
            }
            boolean hat = c == '^';
            int st = pos;
            if (hat) pos++;
            // Parentheses and decimals are read only after '^', as in "m^(-2)" or "m^0.5"; without
            // '^' only a signed integer like "s-1" counts.
            boolean par = pos < s.length() && s.charAt(pos) == '(' && hat;
            if (par) pos++;
            int ns = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || (hat && s.charAt(pos) == '.'))) pos++;
            String num = s.substring(ns, pos);
            if (num.isEmpty() || num.equals("-") || num.equals("+")) {
                if (hat) throw new IllegalArgumentException("Exponent fehlt in Einheit " + s);
                // No digits and no '^': rewind so that a lone sign is left for expr, which then
                // reports it as unrecognised.
                pos = st;
                return 1;
            }
            if (par) {
                if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("Klammer in Einheit " + s + " nicht geschlossen");
                pos++;
            }
            return Double.parseDouble(num);
        }

        private static void add(Map<String, Einheit.Teil> m, String prefix, Def def, double exp) {
            // Key is prefix plus Def name, so "kOhm" and "Ohm" stay separate factors while alias
            // spellings merge.
            String key = prefix + def.name;
            Einheit.Teil t = m.get(key);
            m.put(key, new Einheit.Teil(prefix, def, (t == null ? 0 : t.exp) + exp));
        }
    }

    private static boolean isUnitChar(char c) {
        // '°', '%' and '‰' are not letters, so they must be listed for "°C" to be read as one run.
        return Character.isLetter(c) || c == '°' || c == '%' || c == '‰' || c == 'µ' || c == 'Ω' || c == '\u2126';
    }

    /** one symbol with optional prefix, e.g. "kOhm"; null if it is none */
    private static Einheit.Teil token(String t) {
        // The exact symbol is tried before any prefix split, so "min", "mol", "cd" and "Pa" are
        // not read as milli-in, milli-ol, centi-d or peta-a.
        Def d = UNITS.get(t);
        if (d != null) return new Einheit.Teil("", d, 1);
        // Prefixes are tried in table order, so "dam" finds "da" before "d" and becomes decametre.
        for (String p : PREFIX.keySet())
            if (!p.isEmpty() && t.startsWith(p) && t.length() > p.length()) {
                d = UNITS.get(t.substring(p.length()));
                if (d != null && d.prefix) return new Einheit.Teil(p, d, 1);
            }
        return null;
    }

    /** a run of letters as a sequence of symbols, e.g. "Vs" = V s, "mAh" = mA h; longest first symbol wins */
    private static List<Einheit.Teil> splitRun(String run) {
        Einheit.Teil t = token(run);
        if (t != null) {
            List<Einheit.Teil> l = new ArrayList<>();
            l.add(t);
            return l;
        }
        // Tries the longest first token, then recurses on the rest and backtracks if it fails:
        // "mAh" is not a token, so it splits into "mA" and "h".
        for (int i = run.length() - 1; i > 0; i--) {
            t = token(run.substring(0, i));
            if (t == null) continue;
            List<Einheit.Teil> rest = splitRun(run.substring(i));
            if (rest != null) {
                rest.add(0, t);
                return rest;
            }
        }
        return null;
    }
}
