/*
 * Models a circuit built as a left-to-right chain of ELElement stages and turns it into a drawing
 * layout, task datasets, a task text and a Maxima script. The constructor collects the stages from
 * a parsed expression, and optimize links them: it passes each stage's output connectors to the
 * next stage and numbers the inner signal lines. The circuit-level connector becomes the connector
 * set returned for the last stage. setSchaltungsParameter must run before calcS and paintS,
 * because it fills the per-stage paintU and paintI flags those two read by stage index, and calcS
 * fixes the widths, heights and line rows that paintS then uses. getMaxima, generateDatasets and
 * getAngabe share variable names such as U, dcU and f, built from connector and part names.
 */
package at.letto.plugins.schaltung.elektronik;

import at.letto.math.parser.Element;
import at.letto.math.parser.Separator;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ELSchaltung extends Schaltung {
    private double f;


    /**
     * Liste der Elemente
     */
    public Vector<ELElement> elElements;

    /**
     * One flag per stage index. A true entry widens the layout by one column in calcS and comes
     * from a U entry naming a stage in setSchaltungsParameter. The vector starts empty here and is
     * only sized in setSchaltungsParameter.
     */
    Vector<Boolean> paintU;
    /**
     * Current counterpart of paintU, filled and read in the same places and indexed the same way.
     */
    Vector<Boolean> paintI;

    /**
     * Connectoren für Signal, Versorgung und Auszugsignale der gesamten Schaltung
     */
    public ELConnector connector;

    /**
     * Höhe des Schaltungsblocks, in dem sich die Elemente befinden.
     * ohne Versorgungsleitungen oder Gatenmasse, nur die Komponenten
     */
    public int eSh = 1;

    /**
     * Anzahl der Zeilen für alle Leitungen der gesamten Schaltung, in der keine Elemente sind
     */
    public int pY = 0;

    /**
     * Um Elemente in die DIN Darstellung umzuzeichnen verwenden wir DIN
     * Es kommt zu geringfügigen Änderungen im Layout der Bauteil Darstellung
     */
    public boolean DIN = false;

    /**
     * Accepts either a Separator, whose non-null arguments each become one stage in argument
     * order, or a single element that becomes the only stage. Each parseable object is cast to
     * ELElement, so any other type throws a ClassCastException. The ELConnector created here is
     * replaced at the end of optimize.
     */
    public ELSchaltung(Element e) throws Exception {
        paintU = new Vector<>();
        paintI = new Vector<>();
        elElements = new Vector<>();
        if (e instanceof Separator) {
            for (Element a : ((Separator) e).getArguments()) {
                if (a != null) {
                    elElements.add((ELElement) a.getParseableObject());
                }
            }
        } else {
            elElements.add((ELElement) e.getParseableObject());
        }
        connector = new ELConnector();
        optimize();
    }

    /**
     * Steps run in a fixed order over all stages. Brackets are removed from every stage before any
     * series/parallel reduction, and every reduction finishes before names are gathered.
     */
    private void optimize() {
        //Optimierungsschritt, aus Split-Elementen mit den Detail-Elementen eine Schaltung berechnen
        for (int i = 0; i < elElements.size(); i++) {
            elElements.get(i).delKlammern();
        }
        for (int i = 0; i < elElements.size(); i++) {
            elElements.get(i).reduceSerPar();
        }
        HashSet<String> names = new HashSet<>();
        HashSet<String> Vnames = new HashSet<>();

        // Vnames is filled from every part of every stage before the first setNames call, so each
        // call receives the complete set and not only the names of earlier stages. The names set
        // is shared by all setNames calls.
        for (int i = 0; i < elElements.size(); i++) {
            for (int j = 0; j < elElements.get(i).Z.size(); j++) {
                elElements.get(i).Z.get(j).getNames(Vnames);
            }
        }
        for (int i = 0; i < elElements.size(); i++) {
            for (int j = 0; j < elElements.get(i).Z.size(); j++) {
                elElements.get(i).Z.get(j).setNames(names, Vnames);
            }
        }

        // Each stage receives the previous stage's output connectors (null for the first stage)
        // and returns its own, which chains the stages. Inner output signals get running numbers
        // across the whole chain. For example, with three stages, two outputs of the first and one
        // of the second are named 1, 2 and 3, while the last stage's outputs keep their names.
        ELConnector out = null;
        int nr = 0;
        for (int i = 0; i < elElements.size(); i++) {
            out = elElements.get(i).calcConnectors(out);
            if (i < elElements.size() - 1) {
                for (Connector c : out.signal) {
                    nr++;
                    c.name = "" + nr;
                }
            }
        }
        this.connector = out;
    }

    public double getF() {
        return f;
    }

    /**
     * Lets each stage append its parts to the same list, in stage order.
     */
    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        for (ELElement el : elElements) {
            el.calcBauteilListe(ZP);
        }
    }

    /**
     * Es muss die Liste der Datensets für die Aufgabe hier erzeugt werden.
     * Dabei werden die die benötigten Variablen mit ihrem zulässigen Wertebereich erzeugt.
     * Im Gegensatz zu den Fixwerten der Schaltung müssen nur die Variablen definiert werden, die nicht Fix sind!
     *
     * @param datasetDtoList Liste, zu der die Datensets hinzugefügt werden
     */
    @Override
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        //Alle Bauteile in der Schaltung durchlaufen und als Daten hinzufügen
        for (Zweipol zx : getBauteilListe()) {
            if (zx instanceof ZPObjektVariable && ((ZPObjektVariable) zx).getFixwert() == null) {
                switch (zx.getType()) {
                    case R:
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1k-5k", "Ohm", true));
                        break;
                    case C:
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:0.6u-3u", "F", true));
                        break;
                    case L:
                        datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1m-10m", "H", true));
                        break;
                    case UQ:
                        datasetDtoList.add(new PluginDatasetDto("U" + zx.getName(), "3-15", "V", true));
                        break;
                    case IQ:
                        datasetDtoList.add(new PluginDatasetDto("I" + zx.getName(), "0.005-0.1", "A", true));
                        break;
                    default:
                        break;
                }
            }
        }
        //alle Spannungsquellen durchgehen und Daten synchron generieren.
        // Es wird die Namensbezeichnung mit U vor den Connectorname für konform zur Maxima-LV mit Variablen U&nr gesetzt
        for (Connector c : elElements.get(0).in.signal) {
            if (c.used) {
                datasetDtoList.add(new PluginDatasetDto("U" + c.name, "3-10", "V", true));
                if (isLC()) datasetDtoList.add(new PluginDatasetDto("dcU" + c.name, "3-10", "V", true));
            }
        }
        //Es werden die Spannungsquellen exakt in der Schaltung suchen und der entsprechende Wert miteinbringen
        for (Connector c : connector.power) if (c.used) datasetDtoList.add(new PluginDatasetDto("U" + c.name, "3-10", "V", true));
        // A Udc of 0 falls back to -15 V here and to 15 V for the positive supply below. Any other
        // Udc is written as the range text, giving a single fixed value instead of a range.
        if (connector.Uneg.used) {
            if (connector.Uneg.Udc == 0) {
                datasetDtoList.add(new PluginDatasetDto("U" + connector.Uneg.name, "-15", "V", true));
            } else {
                datasetDtoList.add(new PluginDatasetDto("U" + connector.Uneg.name, "" + connector.Uneg.Udc, "V", true));
            }
        }
        if (connector.Upos.used) {
            if (connector.Upos.Udc == 0) {
                datasetDtoList.add(new PluginDatasetDto("U" + connector.Upos.name, "15", "V", true));
            } else {
                datasetDtoList.add(new PluginDatasetDto("U" + connector.Upos.name, "" + connector.Upos.Udc, "V", true));
            }
        }
        // The frequency variable f is only needed when isLC is true, where getMaxima substitutes s
        // = j·2π·f.
        if (isLC()) datasetDtoList.add(new PluginDatasetDto("f", "100-2000", "Hz", true));
    }


    @Override
    public String getMaxima(PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        // Builds up to five equation systems. They are Laplace (no prefix) and DC (dc), plus, only
        // when numberSwitches is above 0, SWITCH_NULL_PLUS (np), SWITCH_INF (inf) and
        // SWITCH_LAPLACE (s). Each GSx/LVx pair holds the equations and unknowns of one system,
        // and the prefixes keep the unknowns of the systems apart.
        boolean isLC = isLC();
        int numberSwitches = numberSwitches();

        Vector<String> GS = new Vector<>();
        Vector<String> LV = new Vector<>();
        Vector<String> GSAP = new Vector<>();
        Vector<String> LVAP = new Vector<>();
        Vector<String> GSNP = new Vector<>();
        Vector<String> LVNP = new Vector<>();
        Vector<String> GSINF = new Vector<>();
        Vector<String> LVINF = new Vector<>();
        Vector<String> GSS = new Vector<>();
        Vector<String> LVS = new Vector<>();

        SchaltungsPrintMode mode = new SchaltungsPrintMode(true, true, true, true);

        // Position is LINKS for the first stage, RECHTS for the last and MITTE otherwise. A single
        // stage counts as LINKS, since index 0 is checked first.
        for (int i = 0; i < elElements.size(); i++) {
            mode = mode.setIndex(i);
            SchaltungsPrintMode.POSITION position;
            if (i == 0) position = SchaltungsPrintMode.POSITION.LINKS;
            else if (i == elElements.size() - 1) position = SchaltungsPrintMode.POSITION.RECHTS;
            else position = SchaltungsPrintMode.POSITION.MITTE;
            mode = mode.setPosition(position);
            ELElement el = elElements.get(i);
            GS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.LAPLACE));
            GSAP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.DC));
            if (numberSwitches > 0) {
                GSNP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
                GSINF.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_INF));
                GSS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
            }
            LV.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.LAPLACE));
            LVAP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.DC));
            if (numberSwitches > 0) {
                LVNP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
                LVINF.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_INF));
                LVS.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
            }
            // Each stage's output signals add one voltage and one current unknown to every active
            // system, each with that system's prefix. For example, output 1 adds U1, I1, dcU1 and
            // dcI1, plus np, inf and s versions when switches exist.
            for (Connector c : el.out.signal) {
                LV.add("U" + c.name);
                LVAP.add("dcU" + c.name);
                if (numberSwitches > 0) {
                    LVNP.add("npU" + c.name);
                    LVINF.add("infU" + c.name);
                    LVS.add("sU" + c.name);
                }
                LV.add("I" + c.name);
                LVAP.add("dcI" + c.name);
                if (numberSwitches > 0) {
                    LVNP.add("npI" + c.name);
                    LVINF.add("infI" + c.name);
                    LVS.add("sI" + c.name);
                }
            }
        }

        // Input voltages come from the datasets, so only the input currents become unknowns.
        for (Connector c : elElements.get(0).in.signal) {
            LV.add("I" + c.name);
            LVAP.add("dcI" + c.name);
            if (numberSwitches > 0) {
                LVNP.add("npI" + c.name);
                LVINF.add("infI" + c.name);
                LVS.add("sI" + c.name);
            }
        }
        // The last stage's output currents are set to 0, so the outputs carry no load. Each of
        // these equations fixes one of the current unknowns added above for those outputs.
        for (Connector c : elElements.get(elElements.size() - 1).out.signal) {
            GS.add("I" + c.name + "=0");
            GSAP.add("dcI" + c.name + "=0");
            if (numberSwitches > 0) {
                GSNP.add("npI" + c.name + "=0");
                GSINF.add("infI" + c.name + "=0");
                GSS.add("sI" + c.name + "=0");
            }
        }

        // Statements are joined with $, Maxima's terminator that suppresses output. The unknowns
        // are killed first so that values left from earlier statements are not substituted into
        // the new equations. They are then declared complex for the Laplace solution.
        String ret = "declare(s,complex)$";
        ret = ret + "kill(" + killLV(LV) + ")";
        ret = ret + "$declare([" + killLV(LV) + "],complex)";
        ret = ret + "$GS:" + maximaGS(GS);
        ret = ret + "$LV:" + maximaLV(LV);
        ret = ret + "$L:solve(GS,LV)";
        ret = ret + maximaLoesung(LV, "L", pluginMaximaCalcMode);

        // When isLC is false, the DC inputs equal the signal inputs. The assignment is placed
        // before GSAP is built so that the DC equations pick up those values when Maxima evaluates
        // them.
        if (!isLC) {
            for (Connector c : elElements.get(0).in.signal) ret = ret + "$dcU" + c.name + ":U" + c.name;
        }

        ret = ret + "$kill(" + killLV(LVAP) + ")";
        ret = ret + "$GSAP:" + maximaGS(GSAP);
        ret = ret + "$LVAP:" + maximaLV(LVAP);
        ret = ret + "$LAP:solve(GSAP,LVAP)";
        ret = ret + maximaLoesung(LVAP, "LAP", pluginMaximaCalcMode);

        // The switch systems reuse the DC input voltages, assigned before their equations are
        // built for the same reason.
        if (numberSwitches > 0) {
            for (Connector c : elElements.get(0).in.signal) {
                ret = ret + "$npU" + c.name + ":dcU" + c.name;
                ret = ret + "$infU" + c.name + ":dcU" + c.name;
                ret = ret + "$sU" + c.name + ":dcU" + c.name;
            }
            ret = ret + "$kill(" + killLV(LVNP) + ")";
            ret = ret + "$GSNP:" + maximaGS(GSNP);
            ret = ret + "$LVNP:" + maximaLV(LVNP);
            ret = ret + "$LNP:solve(GSNP,LVNP)";
            ret = ret + maximaLoesung(LVNP, "LNP", pluginMaximaCalcMode);
            ret = ret + "$kill(" + killLV(LVINF) + ")";
            ret = ret + "$GSINF:" + maximaGS(GSINF);
            ret = ret + "$LVINF:" + maximaLV(LVINF);
            ret = ret + "$LINF:solve(GSINF,LVINF)";
            ret = ret + maximaLoesung(LVINF, "LINF", pluginMaximaCalcMode);

            ret = ret + "$kill(" + killLV(LVS) + ")";
            ret = ret + "$GSS:" + maximaGS(GSS);
            ret = ret + "$LVS:" + maximaLV(LVS);
            ret = ret + "$LS:solve(GSS,LVS)";
            ret = ret + maximaLoesung(LVS, "LS", pluginMaximaCalcMode);
        }
        // G is the ratio of output to input voltage and is only written for exactly one input and
        // one output. For example, input a and output 3 give G:U3/Ua.
        if (elElements.get(0).in.signal.size() == 1 && elElements.get(elElements.size() - 1).out.signal.size() == 1)
            ret = ret + "$G:U" + elElements.get(elElements.size() - 1).out.signal.get(0).name + "/U" + elElements.get(0).in.signal.get(0).name;
        // When isLC is true, each Laplace unknown is evaluated at s = j·2π·f. The result is stored
        // as a complex value with the c prefix, together with its magnitude, argument, real part,
        // imaginary part and a polynomial form in s.
        String s = "s=%i*2*%pi*f";
        if (isLC) {
            for (String l : LV) {
                // With maxima and preCalc set, Maxima's own cabs, carg, realpart and imagpart are
                // used together with numer and expand. Otherwise ratsimp, cAbs, cArg, cRe and cIm
                // are written instead, and polynom gets an extra "s-1" argument.
                if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                    ret = ret + "$c" + l + ":expand(ev(" + l + "," + s + ")),numer";
                    ret = ret + "$abs" + l + ":cabs(c" + l + "),numer";
                    ret = ret + "$arg" + l + ":carg(c" + l + "),numer";
                    ret = ret + "$re" + l + ":realpart(c" + l + "),numer";
                    ret = ret + "$im" + l + ":imagpart(c" + l + "),numer";
                    ret = ret + "$s" + l + ":polynom(" + l + ",s)";
                } else {
                    ret = ret + "$c" + l + ":ratsimp(ev(" + l + "," + s + "))";
                    ret = ret + "$abs" + l + ":cAbs(c" + l + ")";
                    ret = ret + "$arg" + l + ":cArg(c" + l + ")";
                    ret = ret + "$re" + l + ":cRe(c" + l + ")";
                    ret = ret + "$im" + l + ":cIm(c" + l + ")";
                    ret = ret + "$s" + l + ":polynom(" + l + ",s,\"s-1\")";
                }
            }
        }
        // The equation and unknown counts of each system are printed, which lets a maintainer
        // compare them when a solve fails.
        System.out.println("Gleichungssystem mit " + GS.size() + " Gleichungen und " + LV.size() + " unbekannten");
        System.out.println("Gleichungssystem DC mit " + GSAP.size() + " Gleichungen und " + LVAP.size() + " unbekannten");
        if (numberSwitches > 0) {
            System.out.println("Gleichungssystem NP mit " + GSNP.size() + " Gleichungen und " + LVNP.size() + " unbekannten");
            System.out.println("Gleichungssystem INF mit " + GSINF.size() + " Gleichungen und " + LVINF.size() + " unbekannten");
            System.out.println("Gleichungssystem Schalt mit " + GSS.size() + " Gleichungen und " + LVS.size() + " unbekannten");
        }
        // Unit lines map name patterns to units. For example, every name starting with absU gets V
        // and every argU or argI name gets the degree sign. They are only appended in maxima
        // preCalc mode.
        if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
            ret = ret + "$//unit(s)=s-1";
            ret = ret + "$//unit(U*,sU*)=V";
            ret = ret + "$//unit(I*,sI*)=A";
            ret = ret + "$//unit(*Ue*)=V"; //unbekannte durch Knotenpotential
            ret = ret + "$//unit(*Ie*)=A";
            ret = ret + "$//unit(cU*)=V";
            ret = ret + "$//unit(absU*)=V";
            ret = ret + "$//unit(argU*)=\u00b0";
            ret = ret + "$//unit(reU*)=V";
            ret = ret + "$//unit(imU*)=V";
            ret = ret + "$//unit(cI*)=A";
            ret = ret + "$//unit(absI*)=A";
            ret = ret + "$//unit(argI*)=\u00b0";
            ret = ret + "$//unit(reI*)=A";
            ret = ret + "$//unit(imI*)=A";
            ret = ret + "$//unit(Zges)=Ohm";
            ret = ret + "$//unit(cZges)=Ohm";
            ret = ret + "$//unit(absZges)=Ohm";
            ret = ret + "$//unit(argZges)=\u00b0";
            ret = ret + "$//unit(reZges)=Ohm";
            ret = ret + "$//unit(imZges)=Ohm";
            ret = ret + "$//unit(Rges)=Ohm";
        }
        return ret;
    }

    @Override
    public String toString() {
        // Joins the stages' own strings. For example, two stages printing a and b give
        // ELSchaltung(a,b).
        String ret = "";
        for (ELElement el : elElements) {
            String s = el.toString();
            if (ret.length() == 0) ret = "ELSchaltung(" + s;
            else ret += "," + s;
        }
        ret += ")";
        return ret;
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        // Layout is counted in grid units. Sb starts at 3 columns before the stage widths are
        // added. pY counts the rows above the stages: one for a visible positive supply and one
        // per power connector, each line placed at its row centre pY + 0.5.
        Sb = 3;
        pY = 0;
        if (connector.Upos.view) {
            connector.Upos.position = pY + 0.5;
            pY++;
        }
        for (Connector c : connector.power) {
            c.position = pY + 0.5;
            pY++;
        }

        // First pass. Every stage gets this circuit as its parent and is measured. eSh becomes the
        // tallest stage, and each stage adds its width plus one column for each of its set paintI
        // and paintU flags, so both vectors need an entry for every stage.
        eSh = 0;
        for (int i = 0; i < elElements.size(); i++) {
            ELElement el = elElements.get(i);
            el.circuit = this;
            printmode = printmode.setIndex(i);
            printmode = printmode.setPosition(i == 0 ? SchaltungsPrintMode.POSITION.LINKS : (i == elElements.size() - 1 ? SchaltungsPrintMode.POSITION.RECHTS : SchaltungsPrintMode.POSITION.MITTE));
            el.calcS(printmode);
            eSh = Integer.max(eSh, el.getSh());
            Sb += el.getSb();
            if (paintI.get(i)) Sb++;
            if (paintU.get(i)) Sb++;
        }

        //Positionen aller Connector erzeugen
        //pY ist Position nach der ersten und weiteren Versorgungsleitung
        //Sh ist nun pY + eSh + ggf. Masse und/oder negative Versorgung
        Sh = pY + eSh;

        // Example: a visible positive supply and one power line give pY = 2. With eSh = 4, Sh is
        // 6. A visible ground raises Sh to 7 and places ground at 7.5, and a visible negative
        // supply then raises it to 8 and places that supply at 8.5.
        if (this.connector.gnd.view) {
            Sh++;
            this.connector.gnd.position = Sh + 0.5;
        }
        if (this.connector.Uneg.view) {
            Sh++;
            this.connector.Uneg.position = Sh + 0.5;
        }

        // Second pass, possible only once eSh and pY are final. Each stage places its connectors
        // using the common stage height and pY as its vertical offset.
        printmode = printmode.setSh(eSh);
        for (int i = 0; i < elElements.size(); i++) {
            ELElement el = elElements.get(i);

            printmode = printmode.setIndex(i);
            printmode = printmode.setPosition(i == 0 ? SchaltungsPrintMode.POSITION.LINKS : (i == elElements.size() - 1 ? SchaltungsPrintMode.POSITION.RECHTS : SchaltungsPrintMode.POSITION.MITTE));
            el.calcConnectorsS(printmode, pY);
        }
    }


    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w) {
        // The x and y arguments are overwritten, so drawing always starts at the origin. The font
        // height is half the grid size M (M = 20 gives 10), and the original font is restored at
        // the end.
        Font font = g.getFont();
        x = y = 0;
        printmode = printmode.setSh(eSh);
        g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
        // Supply and power lines span Sb - 2 columns, while the stages begin at x = 2M.
        this.connector.Upos.paintLine(g, Sb - 2, M);
        this.connector.gnd.paintLine(g, Sb - 2, M);
        this.connector.Uneg.paintLine(g, Sb - 2, M);
        for (Connector c : this.connector.power) c.paintLine(g, Sb - 2, M);

        x = 2 * M;
        for (int i = 0; i < elElements.size(); i++) {
            printmode = printmode.setIndex(i);
            // The font is reset before each stage, so every stage starts from the same size.
            g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));

            ELElement el = elElements.get(i);
            SchaltungsPrintMode.POSITION position = SchaltungsPrintMode.POSITION.MITTE;
            if (i == 0) position = SchaltungsPrintMode.POSITION.LINKS;
            if (i == elElements.size() - 1) position = SchaltungsPrintMode.POSITION.RECHTS;
            // Every stage is given the full circuit height, so its lines match the supply rows
            // placed by calcS.
            el.setSh(Sh);
            // calcS already counted the measurement column of the last stage in Sb, so that stage
            // is drawn as MITTE to use it.
            if (position == SchaltungsPrintMode.POSITION.RECHTS && (paintI.get(i) || paintU.get(i)))
                position = SchaltungsPrintMode.POSITION.MITTE; //bei Strommessung noch eine Spalte Zeichenfläche fürs Amperemeter erzeugen
            printmode = printmode.setPosition(position);
            // Circuit input terminals are drawn at the left edge of the first stage. Output
            // terminals are drawn at the right edge of the last stage, at x plus its width Sb·M.
            if (i == 0) for (Connector c : el.in.signal) c.paintSignalInput(g, x, M);
            if (i == elElements.size() - 1)
                for (Connector c : el.out.signal) c.paintSignalOutput(g, x + el.Sb * M, M);
            el.paintS(g, x, y, M, printmode.setPosition(position), w);
            x += el.Sb * M;
        }

        g.setFont(font);
    }

    @Override
    public Zweipol getZweipol(String name) {
        for (int i = 0; i < elElements.size(); i++) {
            ELElement el = elElements.get(i);
            Zweipol zy = el.getZweipol(name);
            if (zy != null) return zy;
        }
        return null;
    }

    @Override
    public void setSchaltungsParameter(String[] params) {
        // Candidates for a measurement directly on a connector: ground, both supplies, the power
        // lines and the signal connectors of the circuit connector.
        Vector<Connector> cc = new Vector<>();
        cc.add(connector.gnd);
        cc.add(connector.Uneg);
        cc.add(connector.Upos);
        for (Connector c : connector.power) cc.add(c);
        for (Connector c : connector.signal) cc.add(c);
        paintU = new Vector<>();
        paintI = new Vector<>();
        // One flag per stage, and at least one even without stages, because an item naming no
        // stage sets index 0.
        for (int i = 0; i < elElements.size() || i == 0; i++) {
            paintU.add(false);
            paintI.add(false);
        }
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            String[] werte = param.split(",");
            for (String wert : werte) {
                wert = wert.trim();
                // Both sides must be non-empty, and an item with a second colon is ignored. A name
                // ending in a digit renames that single part, for example R1:Ra.
                if (wert.matches("^.+:.+$")) {
                    String[] pair = wert.split(":");
                    if (pair.length == 2 && pair[0].length() > 0 && pair[1].length() > 0) {
                        //Bauteilnamen umbenennen, entweder beim genormten Bauteil oder beim DSBauteil
                        if (pair[0].matches("^.*\\d+$")) {
                            // getZweipol returns null for an unknown name, so a numbered name that
                            // matches no part is skipped here.
                            Zweipol zx = getZweipol(pair[0]);
                            if (zx != null) zx.setName(pair[1]);
                        } else {
                            // Without a trailing digit the left side is a prefix, so R:X turns R1
                            // and R12 into X1 and X12.
                            for (Zweipol zp : getBauteilListe()) {
                                if (zp.getName().startsWith(pair[0])) {
                                    zp.setName(pair[1] + zp.getName().substring(pair[0].length()));
                                }
                            }
                        }
                    }
                } else if (wert.startsWith("U") || wert.startsWith("I")) {
                    Pattern p = Zweipol.ZPrenamePattern;
                    Matcher m;

                    if ((m = p.matcher(wert)).find()) {
                        String namealt = m.group("alt");  //alter Bauteilname oder Masse
                        String nameneu = m.group("neu");  //neue Bezeichnung
                        String pars = m.group("par");     //Parameter
                        if (pars == null) pars = "";
                        // Parameter characters: ? hides the name, _ underlines, ! prints the
                        // value, / sets ZDflip and - hides the arrow. A missing par group counts
                        // as no characters.
                        Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                        if (pars.contains("?")) show.printname = false;
                        if (pars.contains("_")) show.underline = true;
                        if (pars.contains("!")) show.printwert = true;
                        if (pars.contains("/")) show.ZDflip = true;
                        if (pars.contains("-")) show.printPfeil = false;

                        // A name matching a connector sets that connector's flag and alternative
                        // name. Parts are only looked up when no connector matches.
                        boolean found = false;

                        //Spannungsmessung direkt auf einem Connector
                        for (Connector c : cc) {
                            if (namealt.equals(c.name)) {
                                if (wert.startsWith("U")) {
                                    c.paintU = true;
                                    c.alternativNameU = nameneu;
                                    found = true;
                                }
                                if (wert.startsWith("I")) {
                                    c.paintI = true;
                                    c.alternativNameI = nameneu;
                                    found = true;
                                }
                            }
                        }

                        // The same arrow settings and new name go to the part in this circuit and
                        // to the part of that name in ZpRed, each only when it exists.
                        if (!found) {
                            Zweipol zx = getZweipol(namealt);
                            Zweipol zxRed = null;
                            if (ZpRed != null) zxRed = ZpRed.getZweipol(namealt);
                            if (zx != null) {
                                if (wert.startsWith("U")) {
                                    zx.PaintUPfeil = show;
                                    zx.alternativNameU = nameneu;
                                }
                                if (wert.startsWith("I")) {
                                    zx.PaintIPfeil = show;
                                    zx.alternativNameI = nameneu;
                                }
                            }
                            if (zxRed != null) {
                                if (wert.startsWith("U")) {
                                    zxRed.PaintUPfeil = show;
                                    zxRed.alternativNameU = nameneu;
                                }
                                if (wert.startsWith("I")) {
                                    zxRed.PaintIPfeil = show;
                                    zxRed.alternativNameI = nameneu;
                                }
                            }
                        }
                    } else if ((m = Zweipol.ZPnamePatternDS.matcher(wert)).find()) {
                        String nam = m.group("name");     //neuer Bauteilname oder Pfeil dient als Name
                        String pars = m.group("par");     //Parameter
                        Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                        if (pars.contains("?")) show.printname = false;
                        if (pars.contains("_")) show.underline = true;
                        if (pars.contains("!")) show.printwert = true;
                        if (pars.contains("/")) show.ZDflip = true;
                        if (pars.contains("-")) show.printPfeil = false;

                        Zweipol zx = getZweipol(nam);
                        if (zx != null) {
                            if (wert.startsWith("U")) {
                                zx.PaintUPfeil = show;
                            }
                            if (wert.startsWith("I")) {
                                zx.PaintIPfeil = show;
                            }
                        } else {
                            if (nam.length() == 0) {
                                if (wert.startsWith("U")) paintU.set(0, true);
                                if (wert.startsWith("I")) paintI.set(0, true);
                            } else if (nam.length() == 1) {
                                char c = nam.charAt(0);
                                int ci = c - 97 + 1;
                                if (ci > 0 && ci < paintU.size()) {
                                    if (wert.startsWith("U")) paintU.set(ci, true);
                                    if (wert.startsWith("I")) paintI.set(ci, true);
                                }
                            }
                        }
                    }
                } else if (wert.equals("u")) {
                    UIunderline = true;
                } else if (wert.equalsIgnoreCase("din")) {
                    DIN = true;
                }
            }
        }
    }


    @Override
    public String getAngabe(String params) {
        String ret = "";
        String komma = "";
        for (Zweipol zx : this.getBauteilListe()) {
            if (zx instanceof ZPObjektVariable && ((ZPObjektVariable) zx).getFixwert() == null) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                switch (zx.getType()) {
                    case R:
                        // A sought part is left out of the text, but the separator still switches
                        // to KOMMA after it, so later entries are preceded by the separator.
                        if (!zo.isGesucht()) {
                            ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                        }
                        komma = KOMMA;
                        break;
                    case C:
                        if (!zo.isGesucht())
                            ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                        komma = KOMMA;
                        break;
                    case L:
                        if (!zo.isGesucht())
                            ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                        komma = KOMMA;
                        break;
                    case UQ:
                        if (!zo.isGesucht()) ret += komma + "$U_{" + zo.getName() + "}={U" + zx.getName() + "}$";
                        komma = KOMMA;
                        break;
                    case IQ:
                        if (!zo.isGesucht()) ret += komma + "$I_{" + zo.getName() + "}={I" + zx.getName() + "}$";
                        komma = KOMMA;
                        break;
                    default:
                        break;
                }
            }
        }
        // The input, power and supply entries follow the same used checks as generateDatasets,
        // including the dcU value when isLC is true.
        for (Connector c : elElements.get(0).in.signal) {
            if (c.used) {
                ret += ", " + "$U_{" + c.name + "}={U" + c.name + "}$";
                if (isLC()) ret += ", " + "$U_{" + c.name + ",DC}={dcU" + c.name + "}$";
            }
        }
        for (Connector c : connector.power) {
            if (c.used) ret += ", " + "$U_{" + c.name + "}={U" + c.name + "}$";
        }

        if (this.connector.Upos.used) {
            ret += ", " + "$U_{" + this.connector.Upos.name + "}={U" + this.connector.Upos.name + "}$";
        }
        if (this.connector.Uneg.used) {
            ret += ", " + "$U_{" + this.connector.Uneg.name + "}={U" + this.connector.Uneg.name + "}$";
        }
        if (isLC()) {
            ret += ", $f={f}$";
        }
        return ret;
    }


    @Override
    public boolean isLinear() {
        for (ELElement el : elElements) if (!el.isLinear()) return false;
        return true;
    }

    @Override
    public int numberSwitches() {
        int ret = 0;
        for (ELElement el : elElements) ret += el.numberSwitches();
        return ret;
    }

    @Override
    public boolean isLC() {
        for (ELElement el : elElements) if (el.isLC()) return true;
        return false;
    }


}
