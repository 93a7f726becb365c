/*
 * Models a two-terminal network as a tree. Leaves are components (ZPObjektVariable), and inner
 * nodes join their children Z in series, in parallel, in brackets, or as a five-element bridge.
 * After the tree is built and tidied (delKlammern, the reduce methods, setNames), three
 * calculations use it. First, getMaximaGSVect and getLoesungsVektor produce a symbolic equation
 * system, which getMaxima wraps into a Maxima script. Second, calcZ(f) computes impedances
 * bottom-up, then setU or setI pushes voltage and current top-down through verteilen, and calcOff
 * and the bounds prepare the phasor diagram. Third, calcZBR, setUBR and verteilenBR do the same
 * with rational functions of s. Drawing likewise runs calcS bottom-up before paintS, so each of
 * these steps needs its first call to have run.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.complex.BruchRat;
import at.letto.math.complex.Complex;
import at.letto.math.complex.Transfer;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.parser.parse.ParseableClass;
import at.letto.plugins.plugintools.coords.AwtText;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL.GSMODE;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.elektrotechnik.PaintableSchaltung;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Zweipol in einer Schaltungsstruktur: Bauteil (ZPObjektVariable) oder Verknüpfung von Zweipolen
 * (Serie, Parallel, Brücke, Klammer). Rechnet komplexe Werte, Laplace-Übertragungen und das
 * Maxima-Gleichungssystem, und zeichnet Schaltung und Zeigerdiagramm.
 */
public abstract class Zweipol extends ParseableClass implements PaintableSchaltung, CalcableWS {

    /**
     * The type picks the equation, impedance, size and symbol of a node. SERIE, PARALLEL, BRUECKE
     * and KLAMMER read their children from Z; every other type is handled as a single element.
     */
    public enum ZPType { R, C, L, LL, Z, UQ, IQ, KS, Draht, SERIE, PARALLEL, BRUECKE, KLAMMER,
        Ampere, Volt, Diode, ZDiode, LED, LAMP, NTC, PTC, VDR, Oeffner, Schliesser }

    /** Darstellung eines Spannungs- oder Strompfeils */
    public static class PaintPfeil {
        /**
         * Filled by parsePfeil from the suffix characters of a parameter such as IR1_!. A
         * PaintPfeil made without a suffix hides the arrow.
         */
        public boolean printPfeil, printname = true, printwert = false, underline = false, ZDflip = false;
        public PaintPfeil(boolean printPfeil) { this.printPfeil = printPfeil; }
    }

    /**
     * Dark green used for numeric values, both under component symbols and under arrows.
     */
    public static Color C_WERT = new Color(0, 110, 0);
    /** Pfeil mit neuem Namen, zB UR1=Ux! */
    public static Pattern ZPrenamePattern = Pattern.compile("^[UI](?<alt>[A-Za-z0-9]+)=(?<neu>[A-Za-z0-9,]+)(?<par>[?_!/\\-]*)$");
    /** Pfeil eines Bauteils, zB UR1 oder IR1_! */
    public static Pattern ZPnamePattern = Pattern.compile("^[UI](?<name>[A-Za-z0-9]+)(?<par>[?_!/\\-]*)$");
    /** wie ZPnamePattern, der Name darf leer sein */
    public static Pattern ZPnamePatternDS = Pattern.compile("^[UI](?<name>[A-Za-z0-9]*)(?<par>[?_!/\\-]*)$");

    /**
     * Children of a composite node; leaves normally keep this empty. For BRUECKE the order
     * matters: indices 0 to 4 are Z1 to Z5 of the layout in getMaximaGSVect, and every bridge
     * routine reads all five.
     */
    public Vector<Zweipol> Z = new Vector<>();
    public ZPType type;
    public String name = "";
    protected String originName = "";
    /**
     * Real component value (Ohm, F or H per the labels in paintBauteil), or the magnitude when
     * setBTWert received a complex value.
     */
    public double BTwert = 0;
    /**
     * Complex impedance; calcZ overwrites it for every type except Z when already set.
     */
    public Complex CZg = null;
    /**
     * Mode 2 sets the source to zero in DC and SWITCH_INF equations; mode 1 draws the battery
     * symbol.
     */
    public int mode = 0;            // 0 normal, 1 Batterie, 2 Wechselquelle
    /**
     * Puts a minus sign before this node's names in the parent's equations, mirrors its symbol and
     * flips its voltage arrow.
     */
    public boolean reverse = false;
    /**
     * Visibility of the voltage and current phasors, and of the arrows in the schematic.
     */
    public boolean PrintU = true, PrintI = true;
    public PaintPfeil PaintUPfeil = new PaintPfeil(false), PaintIPfeil = new PaintPfeil(false);
    /**
     * When non-empty, replaces name in arrow and phasor labels.
     */
    public String alternativNameU = "", alternativNameI = "";

    /**
     * Size in grid units M: Sh is the length along the connecting line (paintS uses l = Sh*M
     * horizontally), Sb the extent across it. calcS overwrites both.
     */
    protected int Sb = 1, Sh = 3;
    protected Complex U = new Complex(0), I = new Complex(0), offU = new Complex(0), offI = new Complex(0);
    /**
     * Impedance, voltage and current as rational functions of s; BRU and BRI stay null until
     * setUBR or setIBR has run.
     */
    protected BruchRat BRZ, BRU, BRI;

    public Zweipol() { }

    /**
     * Children are cloned recursively into a new vector, so the copy's tree can be restructured
     * without changing the original's child list.
     */
    @Override
    public Zweipol clone() {
        try {
            Zweipol ret = (Zweipol) super.clone();
            ret.Z = new Vector<>();
            for (Zweipol z : Z) ret.Z.add(z.clone());
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Zweipol kann nicht geklont werden!");
        }
    }

    // ----------------------------------------------------------------- Struktur und Namen

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOriginName() { return originName; }
    public ZPType getType() { return type; }
    public Vector<Zweipol> getZVect() { return Z; }
    public double getBTwert() { return BTwert; }
    public int getSb() { return Sb; }
    public int getSh() { return Sh; }
    public Complex getU() { return U; }
    public Complex getI() { return I; }
    public BruchRat getBRU() { return BRU; }
    public BruchRat getBRI() { return BRI; }

    /**
     * Only ZPObjektVariable nodes count as components in the part list and get index-based names.
     */
    private boolean isLeaf() { return this instanceof ZPObjektVariable; }
    private boolean isQuelle() { return type == ZPType.UQ || type == ZPType.IQ; }

    /**
     * A bracket with one child is replaced by that child, recursively; brackets with several
     * children stay. Callers must keep the returned node, because it may differ from this.
     */
    public Zweipol delKlammern() {
        if (this instanceof ZPKlammer && Z.size() == 1) return Z.get(0).delKlammern();
        for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).delKlammern());
        return this;
    }

    /**
     * Here this only applies the reduction to each child and stores the node each child returns;
     * this node itself stays unchanged.
     */
    public Zweipol reduceSerPar() {
        for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceSerPar());
        return this;
    }

    /**
     * Same pattern as reduceSerPar: children are replaced by what their reduction returns.
     */
    public Zweipol reduceDraht() {
        for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceDraht());
        return this;
    }

    /**
     * Depth-first, parent before children, so components appear in the order they occur in the
     * formula.
     */
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        if (isLeaf()) ZP.add(this);
        for (Zweipol z : Z) z.calcBauteilListe(ZP);
    }

    public Vector<Zweipol> getBauteilListe() {
        Vector<Zweipol> ret = new Vector<>();
        calcBauteilListe(ret);
        return ret;
    }

    /**
     * Returns the first match, checking this node before its children depth-first; null when
     * nothing has that name.
     */
    public Zweipol getZweipol(String name) {
        if (name == null) return null;
        if (name.equals(this.name)) return this;
        for (Zweipol z : Z) { Zweipol r = z.getZweipol(name); if (r != null) return r; }
        return null;
    }

    /** sammelt alle schon vergebenen Namen */
    public void getNames(HashSet<String> names) {
        // Explicit names and, for leaves, prefix plus parser index are collected, so automatic
        // numbering skips both.
        if (name.length() > 0) names.add(name);
        if (this instanceof ZPObjektVariable zo && zo.getIndex().length() > 0) names.add(namePrefix() + zo.getIndex());
        for (Zweipol z : Z) z.getNames(names);
    }

    /** vergibt Namen an die ganze Struktur */
    public void setNames() {
        // All names already in the formula become the reserved set Vnames; the set of assigned
        // names starts empty and fills as setNames walks the tree.
        HashSet<String> v = new HashSet<>();
        getNames(v);
        setNames(new HashSet<>(), v);
    }

    /** vergibt eindeutige Namen, names sind die schon vergebenen, Vnames die in der Formel vorkommenden */
    public void setNames(HashSet<String> names, HashSet<String> Vnames) {
        // Children are named first, so their names are already in names when this node picks its
        // own.
        for (Zweipol z : Z) z.setNames(names, Vnames);
        String p = namePrefix();
        if (this instanceof ZPObjektVariable zo) {
            String index = zo.getIndex();
            // A leaf without an index, or whose name is already taken, gets the smallest free
            // number. For example, with prefix R, R1 assigned and R2 in the formula, i runs 1, 2,
            // 3 and the name becomes R3.
            if (index.length() == 0 || names.contains(p + index)) {
                int i = 1;
                while (names.contains(p + i) || Vnames.contains(p + i)) i++;
                index = "" + i;
                // The new index is written back only when the leaf has a parser element.
                if (zo.getParserElement() != null) zo.setIndex(i);
            }
            name = p + index;
            // Sources are named Q1, Q2, …; their originName becomes UQ1 or IQ1, the symbol used in
            // the source equations.
            originName = type == ZPType.UQ ? "U" + name : type == ZPType.IQ ? "I" + name : name;
        } else if (name.length() == 0) {
            int i = 1;
            while (names.contains(p + i) || Vnames.contains(p + i)) i++;
            name = p + i;
            originName = name;
        }
        // Kept names are recorded too, so later nodes cannot reuse them.
        names.add(name);
    }

    /**
     * Prefix for automatic names. Components outside the listed types use their parser text when
     * present, otherwise the type name such as R or C.
     */
    private String namePrefix() {
        switch (type) {
            case UQ: case IQ: return "Q";
            case SERIE: return "S";
            case PARALLEL: return "P";
            case BRUECKE: return "Br";
            case KLAMMER: return "K";
            case Draht: return "Dr";
            case LL: return "LL";
            case KS: return "KS";
            default:
                if (this instanceof ZPObjektVariable zo && zo.getParserElement() != null) return zo.getParserElement().getText();
                return type.toString();
        }
    }

    /** Schaltungsparameter: Umbenennen (R1:Rx) und Pfeile (UR1!, IR1=Ix?) */
    public void setSchaltungsParameter(String[] params) {
        // params[0] is skipped; each later entry may hold several comma-separated settings.
        for (int i = 1; i < params.length; i++) {
            for (String wert : params[i].trim().split(",")) {
                wert = wert.trim();
                java.util.regex.Matcher m;
                // "a:b" renames components. An exact match, as in R1:Rx, gives Rx. If a does not
                // end in a digit it also works as a prefix, so R:X turns R1 and R2 into X1 and X2.
                if (wert.matches("^.+:.+$")) {
                    String[] pair = wert.split(":");
                    // An entry with more than one colon splits into more than two parts and is
                    // ignored.
                    if (pair.length != 2) continue;
                    for (Zweipol zp : getBauteilListe())
                        if (zp.name.equals(pair[0]) || (!pair[0].matches("^.*\\d+$") && zp.name.startsWith(pair[0])))
                            zp.setName(pair[1] + zp.name.substring(pair[0].length()));
                } else if ((m = ZPrenamePattern.matcher(wert)).find() || (m = ZPnamePattern.matcher(wert)).find()) {
                    // Comparing pattern identity tells which of the two forms matched.
                    boolean rename = m.pattern() == ZPrenamePattern;
                    Zweipol zx = getZweipol(rename ? m.group("alt") : m.group("name"));
                    // The name e refers to the whole network when no element is called e.
                    if (zx == null && "e".equals(rename ? m.group("alt") : m.group("name"))) zx = this;
                    if (zx == null) continue;
                    PaintPfeil show = parsePfeil(m.group("par"));
                    // A current arrow also forces PrintI on; a voltage arrow leaves PrintU
                    // unchanged.
                    if (wert.startsWith("U")) { zx.PaintUPfeil = show; if (rename) zx.alternativNameU = m.group("neu"); }
                    else { zx.PaintIPfeil = show; zx.PrintI = true; if (rename) zx.alternativNameI = m.group("neu"); }
                }
            }
        }
    }

    /**
     * Each suffix character switches one option independently. For example, "!_" shows the value
     * and underlines; "-" hides the arrow itself.
     */
    static PaintPfeil parsePfeil(String pars) {
        PaintPfeil show = new PaintPfeil(true);
        if (pars == null) return show;
        if (pars.contains("?")) show.printname = false;
        if (pars.contains("_")) show.underline = true;
        if (pars.contains("!")) show.printwert = true;
        if (pars.contains("/")) show.ZDflip = true;
        if (pars.contains("-")) show.printPfeil = false;
        return show;
    }

    /** Formel der Struktur */
    @Override
    public String getParserString() {
        // Leaves print their name; series and brackets join with +, parallel with |, a bridge with
        // commas inside B(...). Parallel R1 and R2 gives (R1|R2).
        if (isLeaf()) return name;
        String op = type == ZPType.PARALLEL ? "|" : "+";
        if (type == ZPType.BRUECKE) op = ",";
        StringBuilder sb = new StringBuilder(type == ZPType.BRUECKE ? "B(" : "(");
        for (int i = 0; i < Z.size(); i++) sb.append(i > 0 ? op : "").append(Z.get(i).getParserString());
        return sb.append(")").toString();
    }

    /** Name in Tex-Schreibweise für einen Index */
    public static String tn(String s) {
        // Underscores become commas, so the name stays one Tex subscript.
        if (s == null) return "";
        return s.replace("_", ",");
    }

    /** Bezeichner mit Index in Tex, zB R1 wird zu R_{1} */
    protected String texName(String n) {
        // The lazy letter group stops at the first digit: R12a becomes R_{12a}, while Rx has no
        // digit and is returned unchanged.
        java.util.regex.Matcher m = Pattern.compile("^([A-Za-z]+?)(\\d.*)$").matcher(n);
        return m.find() ? m.group(1) + "_{" + m.group(2) + "}" : n;
    }

    // ----------------------------------------------------------------- Eigenschaften

    public boolean isActive() {
        // True when a voltage or current source is anywhere in the subtree.
        if (isQuelle()) return true;
        for (Zweipol z : Z) if (z.isActive()) return true;
        return false;
    }

    public boolean isLC() {
        if (type == ZPType.C || type == ZPType.L) return true;
        for (Zweipol z : Z) if (z.isLC()) return true;
        return false;
    }

    /**
     * Diodes, lamps and the variable resistors make the whole subtree nonlinear.
     */
    public boolean isLinear() {
        switch (type) {
            case Diode: case ZDiode: case LED: case LAMP: case NTC: case PTC: case VDR: return false;
            default: for (Zweipol z : Z) if (!z.isLinear()) return false;
        }
        return true;
    }

    /**
     * Allow-list: only R, L, C, wires, shorts, open circuits and their combinations count;
     * sources, meters, switches and diodes return false.
     */
    public boolean isRLC() {
        switch (type) {
            case R: case L: case C: case Draht: case KS: case LL: break;
            case SERIE: case PARALLEL: case KLAMMER: case BRUECKE: for (Zweipol z : Z) if (!z.isRLC()) return false; break;
            default: return false;
        }
        return true;
    }

    public int numberSwitches() {
        int ret = (type == ZPType.Schliesser || type == ZPType.Oeffner) ? 1 : 0;
        for (Zweipol z : Z) ret += z.numberSwitches();
        return ret;
    }

    // ----------------------------------------------------------------- Maxima

    public String getUName(GSMODE gsmode) { return (reverse ? "-" : "+") + gsmode.prefix() + "U" + name; }
    /**
     * The sign from reverse is part of the name, so concatenating names builds sums directly, for
     * example +UR1-UR2.
     */
    public String getIName(GSMODE gsmode) { return (reverse ? "-" : "+") + gsmode.prefix() + "I" + name; }

    /** Schalter geschlossen? Schließer schließt, Öffner öffnet zum Schaltzeitpunkt */
    private boolean geschlossen(GSMODE gsmode) {
        // The three SWITCH modes describe the state after switching, DC and LAPLACE the state
        // before. A Schließer is closed only after switching, an Öffner only before.
        boolean nachher = gsmode == GSMODE.SWITCH_NULL_PLUS || gsmode == GSMODE.SWITCH_INF || gsmode == GSMODE.SWITCH_LAPLACE;
        return (type == ZPType.Schliesser) == nachher;
    }

    /** Gleichungen dieses Zweipols und aller enthaltenen Zweipole */
    public Vector<String> getMaximaGSVect(GSMODE gsmode) {
        // Children's equations come first, then this node's own relation.
        Vector<String> ret = new Vector<>();
        for (Zweipol z : Z) ret.addAll(z.getMaximaGSVect(gsmode));
        String p = gsmode.prefix(), u = p + "U" + name, i = p + "I" + name, v = originName;
        // In DC and SWITCH_INF a capacitor is open and an inductor shorted. At 0+ capacitor
        // voltage and inductor current are set to zero. Otherwise the s-domain laws apply.
        boolean dc = gsmode == GSMODE.DC || gsmode == GSMODE.SWITCH_INF;
        boolean np = gsmode == GSMODE.SWITCH_NULL_PLUS;
        switch (type) {
            case R: case NTC: case PTC: case VDR: case LAMP: ret.add(u + "=" + v + "*" + i); break;
            case Z: ret.add(u + "=" + v + "*" + i); break;
            case C: ret.add(dc ? i + "=0" : np ? u + "=0" : u + "=" + i + "/(s*" + v + ")"); break;
            case L: ret.add(dc ? u + "=0" : np ? i + "=0" : u + "=s*" + v + "*" + i); break;
            // With an empty prefix (LAPLACE) the source symbol itself is the voltage, so no
            // equation is added. getLoesungsVektor then also leaves it out of the unknowns.
            case UQ: if (p.length() > 0) ret.add(u + "=" + (mode == 2 && dc ? "0" : "U" + name)); break;
            case IQ: if (p.length() > 0) ret.add(i + "=" + (mode == 2 && dc ? "0" : "I" + name)); break;
            case Draht: case KS: case Ampere: ret.add(u + "=0"); break;
            case LL: case Volt: ret.add(i + "=0"); break;
            // Diodes and LEDs use fixed forward voltages rather than a characteristic.
            case Diode: case ZDiode: ret.add(u + "=0.7"); break;
            case LED: ret.add(u + "=2"); break;
            case Schliesser: case Oeffner: ret.add(geschlossen(gsmode) ? u + "=0" : i + "=0"); break;
            // In a series, every child carries the node's current and the voltages add up. For
            // example, R1 and R2 in S1 give IS1=+IR1, IS1=+IR2, US1=+UR1+UR2.
            case SERIE: case KLAMMER: {
                String s = "";
                for (Zweipol z : Z) { s += z.getUName(gsmode); ret.add(i + "=" + z.getIName(gsmode)); }
                ret.add(u + "=" + s);
                break;
            }
            // Dual of the series case: every child sees the node's voltage and the currents add
            // up.
            case PARALLEL: {
                String s = "";
                for (Zweipol z : Z) { s += z.getIName(gsmode); ret.add(u + "=" + z.getUName(gsmode)); }
                ret.add(i + "=" + s);
                break;
            }
            case BRUECKE: {
                // Z1 oben links, Z2 unten links, Z3 oben rechts, Z4 unten rechts, Z5 Querzweig von oben nach unten
                String[] zu = new String[5], zi = new String[5];
                for (int k = 0; k < 5; k++) { zu[k] = Z.get(k).getUName(gsmode); zi[k] = Z.get(k).getIName(gsmode); }
                // Three current equations (left node, top node, bottom node) and three voltage
                // equations (both outer paths and the cross branch Z5) describe the bridge.
                ret.add(i + "=" + zi[0] + zi[1]);
                ret.add(zi[0] + "=" + zi[2] + zi[4]);
                ret.add(zi[1] + zi[4] + "=" + zi[3]);
                ret.add(u + "=" + zu[0] + zu[2]);
                ret.add(u + "=" + zu[1] + zu[3]);
                ret.add(zu[1] + "=" + zu[0] + zu[4]);
                break;
            }
        }
        return ret;
    }

    /** unbekannte Größen dieses Zweipols und aller enthaltenen Zweipole */
    public Vector<String> getLoesungsVektor(GSMODE gsmode, String param) {
        // Every node contributes its voltage and current as unknowns, except the given quantity of
        // a source in LAPLACE mode.
        Vector<String> ret = new Vector<>();
        for (Zweipol z : Z) ret.addAll(z.getLoesungsVektor(gsmode, param));
        String p = gsmode.prefix();
        if (type != ZPType.UQ || p.length() > 0) ret.add(p + "U" + name);
        if (type != ZPType.IQ || p.length() > 0) ret.add(p + "I" + name);
        return ret;
    }

    /** Maxima-Code für den Zweipol, die Größe given (zB UR1 oder IR1) ist vorgegeben */
    public String getMaxima(GSMODE gsmode, String given) {
        // The given quantity is taken out of the unknowns, so it stays a free symbol in the
        // solution.
        Vector<String> GS = getMaximaGSVect(gsmode), LV = getLoesungsVektor(gsmode, "");
        LV.remove(given);
        String lv = String.join(",", LV);
        String ret = "declare(s,complex)$kill(" + lv + ")$GS:[" + String.join(",", GS) + "]$LV:[" + lv + "]$L:solve(GS,LV)";
        // Each unknown is then reassigned to its value from the solution list L, with statements
        // separated by $.
        for (String l : LV) ret += "$" + l + ":ev(" + l + ",L)";
        return ret;
    }

    // ----------------------------------------------------------------- komplexe Rechnung

    public void setBTWert(CalcErgebnis x) {
        // Null input leaves the values unchanged. If the result cannot be read as a real number,
        // the complex value is kept and BTwert becomes its magnitude.
        if (x == null) return;
        try {
            BTwert = x.toDouble();
            if (type == ZPType.Z) CZg = new Complex(BTwert);
        } catch (Exception e) {
            CZg = x.toComplex();
            BTwert = CZg.getAbs();
        }
    }

    /**
     * A null argument leaves the corresponding phasor unchanged.
     */
    public void setUI(CalcErgebnis u, CalcErgebnis i) {
        if (u != null) U = u.toComplex();
        if (i != null) I = i.toComplex();
    }

    /**
     * Copies the calculated state of another element, used when the same component appears in
     * another structure.
     */
    public void setCalculatedWerte(Zweipol z) {
        U = z.U; I = z.I; CZg = z.CZg; BTwert = z.BTwert; offU = z.offU; offI = z.offI;
    }

    /**
     * Finite impedances for open and shorted elements, so that inv() in parallel and bridge
     * calculations still has a value to work on.
     */
    private static final double OFFEN = 1e12, KURZ = 1e-12;

    /**
     * Children are computed first because composites combine their CZg. Example: f=50 Hz, C=1e-6
     * gives jw≈j314.16, times C ≈ j3.14e-4, inverted ≈ -j3183 Ohm. A capacitor at f=0 is treated
     * as open.
     */
    public void calcZ(double f) {
        for (Zweipol z : Z) z.calcZ(f);
        Complex jw = new Complex(0, 2 * Math.PI * f);
        switch (type) {
            case R: case NTC: case PTC: case VDR: case LAMP: CZg = new Complex(BTwert); break;
            case Z: if (CZg == null) CZg = new Complex(BTwert); break;
            case C: CZg = f == 0 ? new Complex(OFFEN) : jw.mul(BTwert).inv(); break;
            case L: CZg = jw.mul(BTwert).add(new Complex(KURZ)); break;
            // Voltmeters, current sources and Schließer count as open; the default case (wires,
            // shorts, ammeters, voltage sources, Öffner, diodes) counts as shorted.
            case LL: case Volt: case IQ: CZg = new Complex(OFFEN); break;
            case Schliesser: CZg = new Complex(OFFEN); break;
            case SERIE: case KLAMMER: { Complex s = new Complex(0); for (Zweipol z : Z) s = s.add(z.CZg); CZg = s; break; }
            case PARALLEL: { Complex y = new Complex(0); for (Zweipol z : Z) y = y.add(z.CZg.inv()); CZg = y.inv(); break; }
            // The bridge impedance is the reciprocal of the current drawn at 1 V.
            case BRUECKE: CZg = new Complex(1).div(brueckeI(new Complex(1))[0]); break;
            default: CZg = new Complex(KURZ);
        }
    }

    /** Brücke an der Spannung u: [Gesamtstrom, Potential oben, Potential unten] */
    private Complex[] brueckeI(Complex u) {
        // Nodal analysis with the left terminal at u and the right at 0. Top node c joins Z1, Z3,
        // Z5; bottom node d joins Z2, Z4, Z5; Cramer's rule solves the 2x2 system. Example with
        // all admittances 1 and u=1: a=3, b=-1, d=3, det=8, vc=vd=0.5, total current 0.5+0.5=1, so
        // Z=1 Ohm.
        Complex y1 = Z.get(0).CZg.inv(), y2 = Z.get(1).CZg.inv(), y3 = Z.get(2).CZg.inv(), y4 = Z.get(3).CZg.inv(), y5 = Z.get(4).CZg.inv();
        // Knoten oben (c) und unten (d): (y1+y3+y5)c - y5 d = y1 u ; -y5 c + (y2+y4+y5) d = y2 u
        Complex a = y1.add(y3).add(y5), b = y5.neg(), d = y2.add(y4).add(y5);
        Complex det = a.mul(d).sub(b.mul(b));
        Complex vc = y1.mul(u).mul(d).sub(b.mul(y2.mul(u))).div(det);
        Complex vd = a.mul(y2.mul(u)).sub(b.mul(y1.mul(u))).div(det);
        return new Complex[]{u.sub(vc).mul(y1).add(u.sub(vd).mul(y2)), vc, vd};
    }

    public void setU(double u) { setU(new Complex(u)); }
    public void setI(double i) { setI(new Complex(i)); }

    /**
     * Needs calcZ first. Without an impedance the current is set to zero, and the result is then
     * distributed to the children.
     */
    public void setU(Complex u) {
        U = u;
        I = CZg == null ? new Complex(0) : u.div(CZg);
        verteilen();
    }

    /**
     * Counterpart of setU: U = I·CZg, then distributed.
     */
    public void setI(Complex i) {
        I = i;
        U = CZg == null ? new Complex(0) : i.mul(CZg);
        verteilen();
    }

    /** verteilt Spannung und Strom auf die enthaltenen Zweipole */
    private void verteilen() {
        // Series nodes pass their current down, parallel nodes their voltage. The bridge uses its
        // node potentials: Z1 gets u-vc, Z2 u-vd, Z3 vc, Z4 vd, Z5 vc-vd. Leaves stop the
        // recursion.
        switch (type) {
            case SERIE: case KLAMMER: for (Zweipol z : Z) z.setI(I); break;
            case PARALLEL: for (Zweipol z : Z) z.setU(U); break;
            case BRUECKE: {
                Complex[] b = brueckeI(U);
                Z.get(0).setU(U.sub(b[1])); Z.get(1).setU(U.sub(b[2]));
                Z.get(2).setU(b[1]); Z.get(3).setU(b[2]); Z.get(4).setU(b[1].sub(b[2]));
                break;
            }
            default:
        }
    }

    // ----------------------------------------------------------------- Laplace-Übertragung

    public void calcZBR() {
        // Mirrors calcZ with rational functions of s, children first; the coefficient arrays
        // describe the impedance of the capacitor and the inductor.
        for (Zweipol z : Z) z.calcZBR();
        switch (type) {
            case R: case NTC: case PTC: case VDR: case LAMP: case Z: BRZ = new BruchRat(BTwert); break;
            case C: BRZ = new BruchRat(new double[]{1}, new double[]{0, BTwert}); break;
            case L: BRZ = new BruchRat(new double[]{0, BTwert}, new double[]{1}); break;
            case LL: case Volt: case IQ: case Schliesser: BRZ = new BruchRat(OFFEN); break;
            case SERIE: case KLAMMER: { BruchRat s = new BruchRat(0); for (Zweipol z : Z) s = s.add(z.BRZ); BRZ = s; break; }
            case PARALLEL: { BruchRat y = new BruchRat(0); for (Zweipol z : Z) y = y.add(z.BRZ.inv()); BRZ = y.inv(); break; }
            case BRUECKE: {
                // Brücke über Dreieck-Stern-Umwandlung von Z1, Z3, Z5 (Knoten links, oben, unten)
                BruchRat z1 = Z.get(0).BRZ, z2 = Z.get(1).BRZ, z3 = Z.get(2).BRZ, z4 = Z.get(3).BRZ, z5 = Z.get(4).BRZ;
                // Z1, Z2 and Z5 form a triangle between the left, top and bottom nodes. It becomes
                // a star with arms za (left), zc (top) and zd (bottom), after which (zc+z3)
                // parallel (zd+z4) lies in series with za. With all five equal to 1: sum 3, arms
                // 1/3, o=un=4/3, parallel 2/3, total 1.
                BruchRat sum = z1.add(z2).add(z5);
                BruchRat za = z1.mul(z2).div(sum), zc = z1.mul(z5).div(sum), zd = z2.mul(z5).div(sum);
                BruchRat o = zc.add(z3), un = zd.add(z4);
                BRZ = za.add(o.mul(un).div(o.add(un)));
                break;
            }
            default: BRZ = new BruchRat(KURZ);
        }
    }

    public void setUBR(double u) { setUBR(new BruchRat(u)); }
    public void setIBR(double i) { setIBR(new BruchRat(i)); }

    /**
     * Needs BRZ from calcZBR; the recursion then fills BRU and BRI of the whole subtree.
     */
    private void setUBR(BruchRat u) { BRU = u; BRI = u.div(BRZ); verteilenBR(); }
    private void setIBR(BruchRat i) { BRI = i; BRU = i.mul(BRZ); verteilenBR(); }

    private void verteilenBR() {
        switch (type) {
            case SERIE: case KLAMMER: for (Zweipol z : Z) z.setIBR(BRI); break;
            case PARALLEL: for (Zweipol z : Z) z.setUBR(BRU); break;
            case BRUECKE: {
                BruchRat z1 = Z.get(0).BRZ, z2 = Z.get(1).BRZ, z3 = Z.get(2).BRZ, z4 = Z.get(3).BRZ, z5 = Z.get(4).BRZ;
                BruchRat sum = z1.add(z2).add(z5);
                BruchRat za = z1.mul(z2).div(sum), zc = z1.mul(z5).div(sum), zd = z2.mul(z5).div(sum);
                BruchRat o = zc.add(z3), un = zd.add(z4);
                // uStern is the voltage from the star point to the right terminal. Dividing it
                // along o and un gives the potentials vc of the top node and vd of the bottom
                // node.
                BruchRat uStern = BRI.mul(o.mul(un).div(o.add(un)));
                BruchRat vc = uStern.mul(z3).div(o), vd = uStern.mul(z4).div(un);
                Z.get(0).setUBR(BRU.sub(vc)); Z.get(1).setUBR(BRU.sub(vd));
                Z.get(2).setUBR(vc); Z.get(3).setUBR(vd); Z.get(4).setUBR(vc.sub(vd));
                break;
            }
            default:
        }
    }

    /** Übertragungsfunktion der Größe param (zB UR1 oder IR1) bezogen auf die Klemmenspannung */
    public Transfer getTransferFunction(String param) {
        // Recalculates everything and drives the network with 1, so each element's BRU and BRI
        // become transfer functions relative to the terminal voltage.
        calcZBR();
        setUBR(1.0);
        if (param == null || param.length() < 2) return new Transfer(BRU);
        Zweipol zx = getZweipol(param.substring(1));
        if (zx == null) zx = this;
        return new Transfer(param.startsWith("I") ? zx.BRI : zx.BRU);
    }

    // ----------------------------------------------------------------- Zeigerdiagramm

    /** ohne Vorgabe wird der gemeinsame Strom einer Serienschaltung und die gemeinsame Spannung einer Parallelschaltung nur einmal gezeigt */
    public void ZeigerdiagrammSichtbarkeit(HashMap<String, String> sicht) {
        // With a map, only listed phasors are shown. Without one, later series children hide their
        // current and parallel children hide their voltage, because these equal an already shown
        // phasor.
        PrintU = sicht == null || sicht.containsKey("U" + name);
        PrintI = sicht == null || sicht.containsKey("I" + name);
        for (int k = 0; k < Z.size(); k++) {
            Z.get(k).ZeigerdiagrammSichtbarkeit(sicht);
            if (sicht == null && type == ZPType.SERIE && k > 0) Z.get(k).PrintI = false;
            if (sicht == null && type == ZPType.PARALLEL) Z.get(k).PrintU = false;
        }
    }

    /**
     * Keys such as UR1 or IR1 switch visibility; a "-" in the value hides the phasor, any other
     * value shows it.
     */
    public void ZeigerdiagrammSetSichtbarkeit(HashMap<String, String> sicht) {
        if (sicht == null) return;
        for (String k : sicht.keySet()) {
            Zweipol zx = k.length() > 1 ? getZweipol(k.substring(1)) : null;
            if (zx == null) continue;
            boolean on = !sicht.get(k).contains("-");
            if (k.startsWith("U")) zx.PrintU = on;
            if (k.startsWith("I")) zx.PrintI = on;
        }
    }

    /** Startpunkte der Zeiger: Serienspannungen und Parallelströme werden aneinandergereiht */
    public void calcOff() { calcOff(new Complex(0), new Complex(0)); }

    private void calcOff(Complex ou, Complex oi) {
        offU = ou; offI = oi;
        if (type == ZPType.BRUECKE) {
            // Spannungen entlang der Pfade Z1-Z3 und Z2-Z4, Z5 vom oberen zum unteren Knoten; Ströme I1+I2 und I3+I5
            Complex u1 = Z.get(0).U, u2 = Z.get(1).U;
            // Z3 and Z5 start after Z1's voltage, Z4 after Z2's. Z2's current starts after Z1's,
            // Z5's after Z3's.
            Complex[] o = {ou, ou, ou.add(u1), ou.add(u2), ou.add(u1)};
            Complex[] p = {oi, oi.add(Z.get(0).I), oi, oi, oi.add(Z.get(2).I)};
            for (int k = 0; k < 5; k++) Z.get(k).calcOff(o[k], p[k]);
            return;
        }
        for (Zweipol z : Z) {
            z.calcOff(ou, oi);
            if (type == ZPType.SERIE) ou = ou.add(z.U);
            if (type == ZPType.PARALLEL) oi = oi.add(z.I);
        }
    }

    public Bounds getBoundsU() { Bounds b = new Bounds(0, 0); bounds(b, true); return b; }
    public Bounds getBoundsI() { Bounds b = new Bounds(0, 0); bounds(b, false); return b; }

    /**
     * Only visible phasors widen the bounds, with both start and end point; since Bounds starts at
     * 0,0, the origin is always included.
     */
    private void bounds(Bounds b, boolean u) {
        if (u ? PrintU : PrintI) {
            Complex o = u ? offU : offI, e = o.add(u ? U : I);
            for (Complex c : new Complex[]{o, e}) {
                b.minx = Math.min(b.minx, c.getReal()); b.maxx = Math.max(b.maxx, c.getReal());
                b.miny = Math.min(b.miny, c.getImag()); b.maxy = Math.max(b.maxy, c.getImag());
            }
        }
        for (Zweipol z : Z) z.bounds(b, u);
    }

    public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode) {
        for (Zweipol z : Z) z.paintZeigerdiagramm(g, x, y, MU, MI, text, mode);
        if (PrintU && mode != ZEIGERDIAGRAMMMODE.I)
            zeiger(g, x, y, offU, U, MU, Color.blue, "U", alternativNameU, PaintUPfeil, text, mode);
        if (PrintI && mode != ZEIGERDIAGRAMMMODE.U)
            zeiger(g, x, y, offI, I, MI, Color.red, "I", alternativNameI, PaintIPfeil, text, mode);
    }

    private void zeiger(Graphics2D g, int x, int y, Complex o, Complex v, double M, Color c, String var, String alt,
                        PaintPfeil pp, boolean text, ZEIGERDIAGRAMMMODE mode) {
        // Arrows shorter than one pixel are skipped. Screen y grows downward, so imaginary parts
        // are subtracted to point up.
        if (v == null || v.getAbs() * M < 1) return;
        g.setColor(c);
        int x1 = x + (int) (o.getReal() * M), y1 = y - (int) (o.getImag() * M);
        int x2 = x1 + (int) (v.getReal() * M), y2 = y1 - (int) (v.getImag() * M);
        String index = alt.length() > 0 ? alt : name;
        GO.drawArrow(g, x1, y1, x2, y2, text && mode.printnames && pp.printname ? var : "", text && mode.printnames && pp.printname ? index : "",
                mode.underline || pp.underline, pp.ZDflip);
    }

    // ----------------------------------------------------------------- Schaltplan

    public void calcS(SchaltungsPrintMode printmode) {
        // Sizes are computed bottom-up. A series adds lengths and takes the widest child; a
        // parallel adds widths and takes the longest child plus 2 for the connecting stubs.
        // Example: two resistors in parallel give Sb=4, Sh=5.
        for (Zweipol z : Z) z.calcS(printmode);
        switch (type) {
            case SERIE: case KLAMMER: Sh = 0; Sb = 1; for (Zweipol z : Z) { Sh += z.Sh; Sb = Math.max(Sb, z.Sb); } break;
            case PARALLEL: Sh = 0; Sb = 0; for (Zweipol z : Z) { Sh = Math.max(Sh, z.Sh); Sb += z.Sb; } Sh += 2; break;
            // The bridge is as long as its longest left and right elements plus 2. Its width adds
            // the widest element to the length of Z5 (at least 2), because Z5 is drawn crosswise.
            case BRUECKE: {
                int wa = Math.max(Z.get(0).Sh, Z.get(1).Sh), wb = Math.max(Z.get(2).Sh, Z.get(3).Sh);
                Sh = wa + wb + 2;
                Sb = Math.max(Z.get(4).Sh, 2) + Math.max(Math.max(Z.get(0).Sb, Z.get(1).Sb), Math.max(Z.get(2).Sb, Z.get(3).Sb));
                break;
            }
            case Draht: case KS: Sh = 1; Sb = 1; break;
            default: Sh = 3; Sb = 2;
        }
    }

    /** zeichnet den Zweipol waagrecht von (x,y) nach rechts, w ist die Drehung der Zeichnung in Grad */
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w) {
        // y is the height of the connecting line; every element is drawn from x over Sh*M pixels.
        g.setColor(Color.black);
        int l = Sh * M;
        switch (type) {
            case SERIE: case KLAMMER: {
                // Series children are placed end to end.
                int xi = x;
                for (Zweipol z : Z) { z.paintS(g, xi, y, M, printmode, w); xi += z.Sh * M; }
                break;
            }
            case PARALLEL: {
                // Parallel children are stacked from the top in bands of their own width and
                // centred along the length, with rails at x+M/2 and x+l-M/2. Example: M=20, Sh=5
                // gives l=100; a child with Sh=3 starts at 20, with stubs 10 to 20 and 80 to 90.
                int yi = y - Sb * M / 2, ya = 0, ye = 0;
                for (int k = 0; k < Z.size(); k++) {
                    Zweipol z = Z.get(k);
                    int yz = yi + z.Sb * M / 2, xz = x + (l - z.Sh * M) / 2;
                    g.setColor(Color.black);
                    g.drawLine(x + M / 2, yz, xz, yz);
                    g.drawLine(xz + z.Sh * M, yz, x + l - M / 2, yz);
                    z.paintS(g, xz, yz, M, printmode, w);
                    if (k == 0) ya = yz;
                    ye = yz;
                    yi += z.Sb * M;
                }
                g.setColor(Color.black);
                g.drawLine(x + M / 2, ya, x + M / 2, ye);
                g.drawLine(x + l - M / 2, ya, x + l - M / 2, ye);
                g.drawLine(x, y, x + M / 2, y);
                g.drawLine(x + l - M / 2, y, x + l, y);
                break;
            }
            case BRUECKE: {
                // Z1 sits above Z2 in the left column, Z3 above Z4 in the right column. The top
                // and bottom rows are h apart, centred on y, and xm is the column boundary where
                // Z5 connects.
                int wa = Math.max(Z.get(0).Sh, Z.get(1).Sh) * M, wb = Math.max(Z.get(2).Sh, Z.get(3).Sh) * M;
                int h = Math.max(Z.get(4).Sh, 2) * M, yo = y - h / 2, yu = y + h / 2;
                int xl = x + M / 2, xm = xl + wa, xr = xm + wb;
                g.drawLine(x, y, xl, y); g.drawLine(xl, yo, xl, yu);
                g.drawLine(xr, y, x + l, y); g.drawLine(xr, yo, xr, yu);
                int[][] pos = {{xl, yo, wa}, {xl, yu, wa}, {xm, yo, wb}, {xm, yu, wb}};
                for (int k = 0; k < 4; k++) {
                    Zweipol z = Z.get(k);
                    int xz = pos[k][0] + (pos[k][2] - z.Sh * M) / 2;
                    g.setColor(Color.black);
                    g.drawLine(pos[k][0], pos[k][1], xz, pos[k][1]);
                    g.drawLine(xz + z.Sh * M, pos[k][1], pos[k][0] + pos[k][2], pos[k][1]);
                    z.paintS(g, xz, pos[k][1], M, printmode, w);
                }
                Zweipol z5 = Z.get(4);
                int y5 = yo + (h - z5.Sh * M) / 2;
                g.setColor(Color.black);
                g.drawLine(xm, yo, xm, y5); g.drawLine(xm, y5 + z5.Sh * M, xm, yu);
                // Z5 is drawn about its own start point, rotated by 90 degrees, with w-90 so its
                // labels stay upright. Translation and rotation are undone in reverse order.
                g.translate(xm, y5); g.rotate(Math.PI / 2);
                z5.paintS(g, 0, 0, M, printmode, w - 90);
                g.rotate(-Math.PI / 2); g.translate(-xm, -y5);
                g.fillOval(xm - 3, yo - 3, 6, 6); g.fillOval(xm - 3, yu - 3, 6, 6);
                break;
            }
            default: paintBauteil(g, x, y, M, printmode, w);
        }
    }

    /**
     * reverse mirrors the symbol around xm (x maps to 2xm-x) and is undone in reverse order after
     * drawing. The stroke is saved because capacitors and batteries widen it.
     */
    private void paintBauteil(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w) {
        int l = Sh * M, xm = x + l / 2, r = M / 2;
        Stroke st = g.getStroke();
        if (reverse) { g.translate(2 * xm, 0); g.scale(-1, 1); }
        switch (type) {
            case Draht: case KS: g.drawLine(x, y, x + l, y); break;
            case LL: g.drawLine(x, y, x + M, y); g.drawLine(x + l - M, y, x + l, y); break;
            case R: case Z: case NTC: case PTC: case VDR:
                g.drawLine(x, y, x + M, y); g.drawLine(x + 2 * M, y, x + l, y);
                g.drawRect(x + M, y - M / 4, M, M / 2);
                // The filled bar marks a general impedance; the diagonal line marks the variable
                // resistors.
                if (type == ZPType.Z) g.fillRect(x + M, y - M / 4, M / 6, M / 2);
                if (type != ZPType.R && type != ZPType.Z) g.drawLine(x + M - M / 4, y + M / 3, x + 2 * M + M / 4, y - M / 3);
                break;
            case L: g.drawLine(x, y, x + M, y); g.drawLine(x + 2 * M, y, x + l, y); g.fillRect(x + M, y - M / 4, M, M / 2); break;
            case C:
                g.drawLine(x, y, xm - M / 8, y); g.drawLine(xm + M / 8, y, x + l, y);
                g.setStroke(new BasicStroke(Math.max(2, M / 10f)));
                g.drawLine(xm - M / 8, y - M / 2, xm - M / 8, y + M / 2); g.drawLine(xm + M / 8, y - M / 2, xm + M / 8, y + M / 2);
                break;
            case UQ:
                if (mode == 1) {
                    g.drawLine(x, y, xm - M / 8, y); g.drawLine(xm + M / 8, y, x + l, y);
                    g.drawLine(xm - M / 8, y - M / 2, xm - M / 8, y + M / 2);
                    g.setStroke(new BasicStroke(Math.max(3, M / 6f)));
                    g.drawLine(xm + M / 8, y - M / 4, xm + M / 8, y + M / 4);
                    break;
                }
                g.drawLine(x, y, x + l, y); g.drawOval(xm - r, y - r, 2 * r, 2 * r);
                if (mode == 2) { g.setColor(Color.white); g.fillOval(xm - r + 1, y - r + 1, 2 * r - 2, 2 * r - 2); g.setColor(Color.black);
                    g.drawArc(xm - r / 2, y - r / 4, r / 2, r / 2, 0, 180); g.drawArc(xm, y - r / 4, r / 2, r / 2, 180, 180); }
                break;
            case IQ: g.drawLine(x, y, xm - r, y); g.drawLine(xm + r, y, x + l, y); g.drawOval(xm - r, y - r, 2 * r, 2 * r); g.drawLine(xm, y - r, xm, y + r); break;
            case Ampere: case Volt: case LAMP:
                g.drawLine(x, y, xm - r, y); g.drawLine(xm + r, y, x + l, y); g.drawOval(xm - r, y - r, 2 * r, 2 * r);
                if (type == ZPType.LAMP) { int d = (int) (r * 0.7); g.drawLine(xm - d, y - d, xm + d, y + d); g.drawLine(xm - d, y + d, xm + d, y - d); }
                else AwtText.printTextRotate(g, xm, y, w * Math.PI / 180, 0, M * 0.5, type == ZPType.Ampere ? "A" : "V", AwtText.HPOSITION.CENTER, AwtText.VPOSITION.CENTER, false, null, false);
                break;
            case Diode: case ZDiode: case LED:
                g.drawLine(x, y, x + l, y);
                g.fillPolygon(new int[]{xm - r / 2, xm - r / 2, xm + r / 2}, new int[]{y - r / 2, y + r / 2, y}, 3);
                g.drawLine(xm + r / 2, y - r / 2, xm + r / 2, y + r / 2);
                if (type == ZPType.ZDiode) g.drawLine(xm + r / 2, y + r / 2, xm + r / 4, y + r / 2);
                if (type == ZPType.LED) { g.drawLine(xm, y - r / 2, xm + r / 2, y - r); g.drawLine(xm + r / 4, y - r / 2, xm + 3 * r / 4, y - r); }
                break;
            case Schliesser: case Oeffner:
                g.drawLine(x, y, xm - r, y); g.drawLine(xm + r, y, x + l, y);
                g.drawLine(xm - r, y, xm + r, y - (type == ZPType.Schliesser ? r : 0) - r / 3);
                if (type == ZPType.Oeffner) g.drawLine(xm + r, y, xm + r, y - r / 2);
                break;
            default: g.drawLine(x, y, x + l, y);
        }
        g.setStroke(st);
        if (reverse) { g.scale(-1, 1); g.translate(-2 * xm, 0); }
        // Wires, open circuits and short circuits whose names start with KS get no label and no
        // arrows.
        if (type == ZPType.Draht || type == ZPType.KS && name.startsWith("KS") || type == ZPType.LL) return;
        // Beschriftung
        double a = w * Math.PI / 180;
        // The parser's Tex name is used only while the element keeps its original name; otherwise
        // texName formats it. Sources get no label.
        String bez = this instanceof ZPObjektVariable zo && zo.getParserElement() != null && name.equals(originName) ? zo.getTexBezeichner() : texName(name);
        if (type == ZPType.UQ || type == ZPType.IQ) bez = null;
        if (bez != null) {
            g.setColor(Color.black);
            AwtText.printTextRotate(g, xm, y - M * 0.55, a, 0, M * 0.4, bez, AwtText.HPOSITION.CENTER, AwtText.VPOSITION.BOTTOM, false, null, true);
        }
        // Values are printed only for R, C and L with a nonzero value, to three digits.
        if (printmode.printWerte && BTwert != 0 && (type == ZPType.R || type == ZPType.C || type == ZPType.L)) {
            String eh = type == ZPType.R ? "Ohm" : type == ZPType.C ? "F" : "H";
            g.setColor(C_WERT);
            AwtText.printTextRotate(g, xm, y + M * 0.55, a, 0, M * 0.35, new CalcDoubleEinheit(BTwert, eh).toTex(new PrintPrecision(3)),
                    AwtText.HPOSITION.CENTER, AwtText.VPOSITION.TOP, false, null, true);
        }
        // Pfeile
        if (PaintUPfeil.printPfeil && PrintU) pfeil(g, x + M / 2, x + l - M / 2, y + (int) (M * 0.8), M, a, "U", alternativNameU, PaintUPfeil, U, "V", printmode);
        // The current arrow is a short arrow on the left lead, while the voltage arrow spans most
        // of the element just below it.
        if (PaintIPfeil.printPfeil && PrintI) pfeil(g, x, x + M * 3 / 4, y, M, a, "I", alternativNameI, PaintIPfeil, I, "A", printmode);
    }

    /**
     * Voltage arrows are blue, current arrows red. Only voltage arrows follow reverse, because the
     * mirroring of the symbol is already undone. The label is var_{name}, and the value is printed
     * as a real number or a complex value with its unit.
     */
    private void pfeil(Graphics2D g, int x1, int x2, int y, int M, double a, String var, String alt, PaintPfeil pp, Complex wert, String eh, SchaltungsPrintMode printmode) {
        g.setColor(var.equals("U") ? Color.blue : Color.red);
        if (reverse && var.equals("U")) { int t = x1; x1 = x2; x2 = t; }
        GO.drawArrow(g, x1, y, x2, y);
        String t = "";
        if (pp.printname) t = var + "_{" + tn(alt.length() > 0 ? alt : name) + "}";
        if (t.length() > 0)
            AwtText.printTextRotate(g, (x1 + x2) / 2, y - M / 8, a, 0, M * 0.4, t, AwtText.HPOSITION.CENTER, AwtText.VPOSITION.BOTTOM, pp.underline || printmode.UIunderline, null, true);
        if (pp.printwert && wert != null) {
            String w = wert.isreal() ? new CalcDoubleEinheit(wert.getReal(), eh).toTex(new PrintPrecision(3))
                    : new CalcComplexEinheit(wert, Einheit.parseEinheit(eh)).toTex(new PrintPrecision(3));
            g.setColor(C_WERT);
            AwtText.printTextRotate(g, (x1 + x2) / 2, y + M / 8, a, 0, M * 0.3, w, AwtText.HPOSITION.CENTER, AwtText.VPOSITION.TOP, false, null, true);
        }
    }
}
