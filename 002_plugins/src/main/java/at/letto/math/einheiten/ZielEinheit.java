package at.letto.math.einheiten;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Target of an answer as the teacher writes it in the unit field: a comma list of a unit ("kV"), a
 * mode keyword ("hex", "symbolic", "function(x,y)", see MODE), a complex print form ("kart",
 * "poldeg"), "calc", "prefix"/"noprefix", or "muster:REGEX" (a pattern the student's input must
 * match; the rest of the string). A leading '=' forces the unit (or exact text for text answers).
 * Tells the calculation how to compute, compare and print the result.
 */
public class ZielEinheit {

    /** how far a result is simplified */
    public enum OPTMODE { NONE, NUMERIC, FULL }

    public enum FORCEMODE { NONE, FORCE }

    public enum COMPLEXMODE { standard, kart, poldeg }

    /** how a value with unit is printed: prefix chosen by the calculation, always with a fitting prefix, or in the plain unit */
    public enum PRINTMODE { STANDARD, PREFIX, NOPREFIX }

    /** kind of answer expected; text is the keyword in the unit field */
    public enum MODE {
        NORMAL("", "Zahl, Ausdruck oder Text ohne vorgegebene Einheit"),
        EINHEIT("kV, mA, m/s^2, ...", "Zahl mit Einheit; mit '=' davor muss die Antwort in genau dieser Einheit sein"),
        LONG("long", "Ganzzahl"),
        FLOAT("float", "Gleitkommazahl ohne Einheit"),
        HEX("hex", "Ganzzahl, hexadezimal ausgegeben, z.B. 0x3F"),
        BIN("bin", "Ganzzahl, binär ausgegeben, z.B. 0b0101"),
        IP("ip", "IP-Adresse, z.B. 192.168.0.1"),
        COLOR("color", "Farbcode, z.B. 255-128-0"),
        BOOLSCH("bool", "boolscher Wert: true, false, 0, 1, H, L"),
        RATIONAL("rational", "ganzzahliger Bruch, z.B. 3/4"),
        SYMBOL("symbolic", "Formel in den Variablen der Frage"),
        FUNCTION("function(x,y)", "Funktion in den angegebenen Variablen"),
        LAPLACE("laplace", "Funktion in der Variablen s"),
        OMEGA("omega", "Funktion in der Variablen w"),
        FREQUENZ("frequenz", "Funktion in der Variablen f");

        private final String text, help;

        MODE(String text, String help) {
            this.text = text;
            this.help = help;
        }

        public String getText() { return text; }

        public String getHelp() { return help; }
    }

    /**
     * Accepts "func" or "function", with optional blanks before '('. Variable names may not
     * contain ')'.
     */
    private static final Pattern FUNCTION = Pattern.compile("^func(tion)?\\s*\\((?<vars>[^)]*)\\)$", Pattern.CASE_INSENSITIVE);

    /**
     * The text as given; null makes toString build the text from the fields.
     */
    private String text = null;
    private Einheit einheit = Einheit.EINS;
    private MODE mode = MODE.NORMAL;
    private FORCEMODE force = FORCEMODE.NONE;
    private COMPLEXMODE complexMode = COMPLEXMODE.standard;
    private PRINTMODE printmode = PRINTMODE.STANDARD;
    private PrintPrecision printPrec = new PrintPrecision();
    private boolean calc = false;
    private String formelzeichen = "";
    private String suchmuster = null;
    /**
     * Filled only from function entries, in order.
     */
    private final List<String> functionVars = new ArrayList<>();
    /**
     * Keeps insertion order and holds each name once.
     */
    private final Set<String> datasets = new LinkedHashSet<>();

    public ZielEinheit() {
    }

    /** parses the unit field; throws IllegalArgumentException when an entry is neither keyword nor unit */
    public ZielEinheit(String s) {
        // Null keeps all defaults, and text stays null.
        if (s == null) return;
        text = s.trim();
        String t = text;
        // The '=' is taken off before anything else, so "=kV" forces kV.
        if (t.startsWith("=")) {
            force = FORCEMODE.FORCE;
            t = t.substring(1).trim();
        }
        // Found case-insensitively anywhere. All text after it, commas included, is the pattern,
        // so it must come last.
        int m = t.toLowerCase(Locale.ROOT).indexOf("muster:");
        if (m >= 0) {
            suchmuster = t.substring(m + 7).trim();
            t = t.substring(0, m);
        }
        // Entries are applied in order; a later mode keyword or unit replaces an earlier one.
        for (String item : splitItems(t)) parseItem(item.trim());
    }

    /** like ZielEinheit(String), and knows the dataset names of the question */
    public ZielEinheit(String s, Collection<? extends LettoDatasetDefinition> datasetDefinitions) {
        this(s);
        addDatasets(datasetDefinitions);
    }

    /** commas inside parentheses do not split */
    private static List<String> splitItems(String t) {
        List<String> l = new ArrayList<>();
        int depth = 0, st = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // "function(x,y),kV" gives "function(x,y)" and "kV". An empty string gives one empty
            // entry, which parseItem skips.
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                l.add(t.substring(st, i));
                st = i + 1;
            }
        }
        l.add(t.substring(st));
        return l;
    }

    private void parseItem(String item) {
        if (item.isEmpty()) return;
        // Compared case-sensitively with the lowercase enum names, and before the keywords.
        for (COMPLEXMODE c : COMPLEXMODE.values()) if (c.name().equals(item)) { complexMode = c; return; }
        Matcher fm = FUNCTION.matcher(item);
        if (fm.find()) {
            mode = MODE.FUNCTION;
            // Blank names are dropped; variables add up over several function entries.
            for (String v : fm.group("vars").split(",")) if (!v.trim().isEmpty()) functionVars.add(v.trim());
            return;
        }
        // Keywords are case-insensitive, and several have aliases, e.g. "int", "farbe", "bruch".
        switch (item.toLowerCase(Locale.ROOT)) {
            case "long": case "int": mode = MODE.LONG; return;
            case "float": mode = MODE.FLOAT; return;
            case "hex": mode = MODE.HEX; return;
            case "bin": mode = MODE.BIN; return;
            case "ip": mode = MODE.IP; return;
            case "color": case "farbe": mode = MODE.COLOR; return;
            case "bool": case "boolsch": mode = MODE.BOOLSCH; return;
            case "rational": case "bruch": mode = MODE.RATIONAL; return;
            case "symbolic": case "symbol": mode = MODE.SYMBOL; return;
            case "laplace": mode = MODE.LAPLACE; return;
            case "omega": mode = MODE.OMEGA; return;
            case "frequenz": mode = MODE.FREQUENZ; return;
            case "calc": calc = true; return;
            case "prefix": printmode = PRINTMODE.PREFIX; return;
            case "noprefix": printmode = PRINTMODE.NOPREFIX; return;
            default:
        }
        // Every other entry is read as a unit.
        einheit = Einheit.parseEinheit(item);
        // Only a mode that is still NORMAL turns into EINHEIT, so "hex,kV" stays HEX with unit kV.
        if (mode == MODE.NORMAL && !einheit.equals(Einheit.EINS)) mode = MODE.EINHEIT;
    }

    /** remembers the names of the question's datasets */
    public void addDatasets(Collection<? extends LettoDatasetDefinition> datasetDefinitions) {
        // Null is ignored; a repeated name is kept once, at its first place.
        if (datasetDefinitions != null) for (LettoDatasetDefinition d : datasetDefinitions) datasets.add(d.getName());
    }

    /** the variables a solution is calculated with: ds without the variables that stay symbolic in this mode */
    public VarHash getVars(VarHash ds) {
        VarHash v = new VarHash();
        v.addHashtableCalcErgebnis(ds);
        // Removal acts on the new VarHash; ds itself is not passed to remove.
        for (String s : getSymbolicVars()) v.remove(s);
        return v;
    }

    /** variables that stay symbols: the function variables, or every dataset in symbolic mode */
    public List<String> getSymbolicVars() {
        List<String> l = new ArrayList<>();
        switch (mode) {
            case FUNCTION: l.addAll(functionVars); break;
            case LAPLACE: l.add("s"); break;
            case OMEGA: l.add("w"); break;
            case FREQUENZ: l.add("f"); break;
            // Empty unless datasets were given to the constructor or to addDatasets.
            case SYMBOL: l.addAll(datasets); break;
            default:
        }
        return l;
    }

    /** simplification for calculating the solution: none with a search pattern (its form must stay), else full */
    public OPTMODE calcOptmodeLoesung() {
        return isSuchMuster() ? OPTMODE.NONE : OPTMODE.FULL;
    }

    public boolean isSuchMuster() {
        return suchmuster != null && !suchmuster.isEmpty();
    }

    /** the search pattern as anchored regular expression, without whitespace */
    public String calcSuchmuster() {
        // Whitespace is removed from pattern and input alike, so a pattern "[0-9]+ kg" matches
        // "12kg" and "12 kg".
        return isSuchMuster() ? "^" + suchmuster.replaceAll("\\s+", "") + "$" : "^.*$";
    }

    /** whether the input (whitespace ignored) matches the search pattern; true without pattern */
    public boolean testSchuelereingabeSuchmuster(String eingabe) {
        if (!isSuchMuster()) return true;
        // Compiled on every call, so an invalid pattern throws PatternSyntaxException here. A null
        // input fails only when a pattern exists.
        return eingabe != null && Pattern.compile(calcSuchmuster()).matcher(eingabe.replaceAll("\\s+", "")).matches();
    }

    public boolean isForcemodeForce() { return force == FORCEMODE.FORCE; }

    public Einheit getEinheit() { return einheit; }

    public void setEinheit(Einheit einheit) {
        this.einheit = einheit == null ? Einheit.EINS : einheit;
        // Same mode rule as for a parsed unit entry.
        if (mode == MODE.NORMAL && !this.einheit.equals(Einheit.EINS)) mode = MODE.EINHEIT;
        // Clearing text makes toString rebuild from the fields.
        text = null;
    }

    public MODE getMode() { return mode; }

    public FORCEMODE getForce() { return force; }

    public void setForce(FORCEMODE force) { this.force = force; text = null; }

    public COMPLEXMODE getComplexMode() { return complexMode; }

    public void setComplexMode(COMPLEXMODE complexMode) { this.complexMode = complexMode; text = null; }

    public PRINTMODE getPrintmode() { return printmode; }

    public void setPrintmode(PRINTMODE printmode) { this.printmode = printmode; text = null; }

    public PrintPrecision getPrintPrec() { return printPrec; }

    /**
     * The print precision is not part of the text, so text stays.
     */
    public void setPrintPrec(PrintPrecision printPrec) { this.printPrec = printPrec; }

    /** "calc": the answer may be a calculation that is worked out, not only a number */
    public boolean isCalc() { return calc; }

    public void setCalc(boolean calc) { this.calc = calc; text = null; }

    /** formula symbol of the answer, e.g. U, if the solution is one variable */
    public String getFormelzeichen() { return formelzeichen; }

    /**
     * The formula symbol is not part of the text, so text stays.
     */
    public void setFormelzeichen(String formelzeichen) { this.formelzeichen = formelzeichen; }

    /** the unit field text; ZielEinheit(toString()) gives the same target */
    @Override
    public String toString() {
        // The parsed text is returned verbatim until a setter clears it.
        if (text != null) return text;
        List<String> l = new ArrayList<>();
        if (mode == MODE.FUNCTION) l.add("function(" + String.join(",", functionVars) + ")");
        else if (mode != MODE.NORMAL && mode != MODE.EINHEIT) l.add(mode.getText());
        if (!einheit.equals(Einheit.EINS)) l.add(einheit.toString());
        if (complexMode != COMPLEXMODE.standard) l.add(complexMode.name());
        if (printmode != PRINTMODE.STANDARD) l.add(printmode.name().toLowerCase(Locale.ROOT));
        if (calc) l.add("calc");
        // The pattern goes last, because parsing takes everything after "muster:" into it.
        if (isSuchMuster()) l.add("muster:" + suchmuster);
        // Datasets, formula symbol and print precision are not written.
        return (force == FORCEMODE.FORCE ? "=" : "") + String.join(",", l);
    }
}
