/*
 * Models a ladder-shaped circuit as the list Z. Entry 0 is the input: a source, a resistor in
 * series with a voltage source, or an input line. After it come groups of three entries: a top
 * series element, a cross branch and a bottom series element. optimizeZp normalises the list,
 * folds it into one equivalent two-terminal Zp and its reduced form ZpRed, and splits off the
 * source. getMaximaVect turns the same layout into mesh and node equations for Maxima, and
 * getAngabe, generateDatasets and getVars build the task text and its variables from the
 * components. calcS must run before paintS, because it stores the row heights ho, hm, hu and
 * column widths b that paintS uses to place each entry, wire, terminal and arrow.
 */
package at.letto.plugins.schaltung.elektrotechnik;

import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;
import at.letto.math.parser.Separator;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.plugintools.coords.AwtText;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.zweipol.ZPDraht;
import at.letto.plugins.schaltung.zweipol.ZPLL;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.ZPParallel;
import at.letto.plugins.schaltung.zweipol.ZPParser;
import at.letto.plugins.schaltung.zweipol.ZPR;
import at.letto.plugins.schaltung.zweipol.ZPSerie;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// stellt die in Java ausgewertete Schaltung dar
public abstract class Schaltung implements PaintableSchaltung, CalcableEL {

    /**
     * Separator placed between the TeX items that getAngabe joins; it is public and static, so
     * changing it affects every instance.
     */
    public static String KOMMA=", ";

    /**
     * After optimizeZp the list has length 1 or 3n+1. Index 0 is the input; for group k the
     * indices 3k+1, 3k+2 and 3k+3 hold the top element, the cross branch and the bottom element.
     * Every index-based method below relies on these roles.
     */
    protected Vector<Zweipol> Z;   // Teilschaltungen der Schaltung (Z1,L1,Z2,L2,Z3, ..... Zn)
    /**
     * Stays null when optimizeZp does not recognise the layout; isZweipol reports exactly this.
     */
    protected Zweipol Zp;          // gesamter komplexer Scheinwiderstand Zp (=Zpar+Zserie(L))
    protected Zweipol ZpRed;       // reduzierter komplexer Scheinwiderstand Zp (Drähte entfernen und Serie und Parallel zusammengefasst)
    /**
     * Null when the input is a passive line (ZPLL) or no source was recognised; otherwise the bare
     * source, without any series resistor.
     */
    protected Zweipol Quelle;      // Leervektor = L = keine Quelle, sonst Quelle vor Zp
    /**
     * Sb and Sh are in units of M and are rewritten by calcS. In the multi-group case Sh becomes
     * the sum of the column widths and Sb the sum of the row heights.
     */
    protected int Sb = 1;          // benötigte Spaltenbreite für Ausgabe
    protected int Sh = 3;          // benötigte Zeilenhöhe für Ausgabe

    /**
     * Row heights in units of M for the top wire row, the cross-branch row and the bottom wire
     * row; calcS fills them and paintS reads them.
     */
    private int ho = 1, hm = 1, hu = 1;   // obere bis Untere benötigte Zeilenhöhe
    /**
     * Column widths in units of M: b[0] for the input, then two columns per group, one for the top
     * and bottom elements and one for the cross branch; calcS reallocates the array.
     */
    private int b[] = {1};         // benötigte Spaltenbreiten für die einzelnen Segmente

    /**
     * In this class the flag is only set, by the single value "u" in setSchaltungsParameter.
     */
    public boolean UIunderline = false;    // Pfeile mit UnterStrichbezeichnungen

    /**
     * Arrow settings for the input voltage, input current, output current and output voltage that
     * paintS draws at the terminals; setSchaltungsParameter can replace them.
     */
    public Zweipol.PaintPfeil PaintUePfeil = new Zweipol.PaintPfeil(true);   // Pfeilparameter für alternative Name bei der Pfeildarstellung
    public Zweipol.PaintPfeil PaintIePfeil = new Zweipol.PaintPfeil(true);   // Pfeilparameter für alternative Name bei der Pfeildarstellung
    public Zweipol.PaintPfeil PaintIaPfeil = new Zweipol.PaintPfeil(true);   // Pfeilparameter für alternative Name bei der Pfeildarstellung
    public Zweipol.PaintPfeil PaintUaPfeil = new Zweipol.PaintPfeil(true);   // Pfeilparameter für alternative Name bei der Pfeildarstellung

    /**
     * An empty string makes paintS fall back to the subscript "e" or "a" in the arrow label.
     */
    public String alternativNameUe = "";
    public String alternativNameIe = "";
    public String alternativNameIa = "";
    public String alternativNameUa = "";

    // leere Schaltung
    public Schaltung() {
        // Widerstandsvektor erzeugen
        Z=new Vector<Zweipol>();
    }

    // einfache Schaltung bestehend aus genau einem Zweipol erstellen
    public Schaltung(Zweipol Zp) {
        // Widerstandsvektor erzeugen
        Z=new Vector<Zweipol>();
        // With a single entry, optimizeZp makes that entry Zp itself.
        Z.add(Zp);
        optimizeZp();
    }

    // Schaltung erstellen ü. Schaltungsstring
    public Schaltung(at.letto.math.parser.Element e) throws at.letto.math.parser.FormelParserException {
        // Circuits built from a parsed string start with the output current arrow hidden.
        PaintIaPfeil.printPfeil = false;
        // Widerstandsvektor erzeugen
        Z=new Vector<Zweipol>();
        // Komponenten in Vektor Z eintragen
        if (e instanceof at.letto.math.parser.Separator) {
            // Each argument keeps its position, and an empty slot becomes a wire, so the index
            // roles of the later groups stay intact.
            for (Element a : ((at.letto.math.parser.Separator) e).getArguments()) {
                if (a!=null) {
                    Z.add((Zweipol) a.getParseableObject());
                } else Z.add(new ZPDraht());
            }
        } else Z.add((Zweipol) e.getParseableObject());
        // ebenes Quadrupol wird in neues verlängertes Quadrupol gewandelt
        optimizeZp();
    }


    // Name für den Strom der in Zweig ia (Innenzweig) liegt abhängig von der Schaltungsart
    protected String getIName(int i,GSMODE gsmode) {
        // Unnamed entries, in practice wires, get a generated current name such as "+<prefix>IDr3"
        // for index 3. The leading "+" lets callers concatenate names directly into sums, and the
        // same unsigned name is added to the solution vector in getMaximaVect.
        if (Z.get(i).getName().length()>0) return Z.get(i).getIName(gsmode);
        else return "+"+gsmode.prefix()+"IDr"+i;
    }

    // gesamten kompl. Widerstand bestimmen
    private void optimizeZp() {
        // ebene Schaltung bestehend aus einem Zweipol oder aus mindestens zwei ebenen Zweipolen aufbauen
        // entspricht ist drei Komponenten ( 1. Komponenten ist Innenwiderstands-Quelle )

        // Klammern entfernen wenn über ganze Schaltung
        for(int i=0;i<Z.size();i++) Z.set(i,Z.get(i).delKlammern());
        // Parallelschaltung von Reihenschaltung unterscheiden
        // Parallel(Parallel(R(1+2),3)) = Parallel(R(1+2),3) und Parallel(Parallel(Parallel(R1,2),3)) = Parallel(R1,2,3)
        for(int i=0;i<Z.size();i++) Z.set(i,Z.get(i).reduceSerPar());

        // Drähte einsetzen für vollständige Schaltung
        // Es kann nur 1,2,3,... Innenwiderstände geben -> (1-1)%3=0, (2-1)%3=1, (3-1)%3=2, (4-1)%3=0, (5-1)%3=1, (6-1)%3=2
        if (Z.size()==2) {
            // Two entries [A,B] become [A,Draht,B,Draht]: A stays the input and B becomes the
            // single cross branch between wire rows.
            Z.insertElementAt(new ZPDraht(),1);
            Z.add(new ZPDraht());
        }
        // Three or more entries are padded so that the length ends as 3n+1. Lengths already of
        // that form, such as 4 or 7, are left unchanged.
        if (Z.size()>2) {
            // Numerische Reihenfolge:                0        1        2
            // Anzahl Komponenten ohne Drähte:        1        4        7       10     ... 0 = (Z.size()-1)%3
            //                         mit Drähte:    1        5        8       11     ... 1 = (Z.size()-1)%3
            //                                        2        6        9       12     ... 2 = (Z.size()-1)%3
            switch ((Z.size()-1)%3) {
                // Example: length 5 [Z0..Z4] becomes [Z0,Z1,Z2,Z3,Draht,Z4,Draht], so Z4 is the
                // cross branch of the second group, between wire segments.
                case 1: Z.insertElementAt(new ZPDraht(),Z.size()-1); Z.add(new ZPDraht()); break; // Zn, Draht, Ln  wird zu  Zn, Draht, Draht, Ln
                // Example: length 3 [Z0,Z1,Z2] becomes [Z0,Z1,Z2,Draht], so Z2 is the cross branch
                // and the bottom is a plain wire.
                case 2: Z.add(new ZPDraht());
                break; // Zn, L, Ln  wird zu  Zn, Draht, L, Ln
            }
        }


        // Drähte in passive Leitungen wandeln
        if (Z.get(0) instanceof ZPDraht) Z.set(0,new ZPLL());  // Draht Eingangsleitung
        // If the last group consists only of wires, its cross branch becomes the output line.
        // isVierpol, isVierpolAusgangOffen and paintS treat this slot, at index size-2, as open
        // output terminals.
        if ((Z.get(Z.size()-1) instanceof ZPDraht) && (Z.get(Z.size()-2) instanceof ZPDraht) && (Z.get(Z.size()-3) instanceof ZPDraht))
            Z.set(Z.size()-2,new ZPLL());  // Draht Ausgangsleitung


        // Both are reset so that a layout which is not recognised leaves isZweipol false and no
        // source.
        Zp=null;
        Quelle=null;
        if (Z.size()==1){
            // einzelner Zweipol -> Z.get(0)
            Zp=Z.get(0);
        }


        // Only the normalised lengths 4, 7, 10, … are folded; a single entry was handled just
        // above.
        if (Z.size()>1 && Z.size()%3==1) {
            // Anzahl Komponenten ohne Drähte:    4        7       10     ...
            //                         mit Drähte:5        8       11     ...
            // Numerische Reihenfolge:            1        2        3     ... 1 = (Z.size-1)%3
            // wenn ebene Schaltung (anz. Komponenten (=Z.size-1) modulo 3 = 0)
            boolean isZp=false;
            // The input decides whether folding happens: isQuelle accepts the listed sources and
            // also a ZPLL input line.
            Zweipol Q = Z.get(0);
            // ja, prüfen ob erste Komponente eine Quelle (oder Reihenschaltung mit Quelle ist)
            if (isQuelle(Q)) isZp=true;  // wenn Quelle an der ersten Stelle, dann kann nur Verfahren angewendet werden
            // Also accepts a two-part series of a resistor and a voltage source in either order; a
            // resistor with a current source is not accepted here.
            if ((Q instanceof ZPSerie) && (Q.getZVect().size()==2)) {
                if (Q.getZVect().get(0) instanceof ZPR) {
                    Zweipol Q1=Q.getZVect().get(1);
                    if (Q1 instanceof ZPParser.ZPUw|
                            Q1 instanceof ZPParser.ZPUwR|
                            Q1 instanceof ZPParser.ZPU |
                            Q1 instanceof ZPParser.ZPUR) isZp=true;
                } else if (Q.getZVect().get(1) instanceof ZPR) {
                    Zweipol Q1=Q.getZVect().get(0);
                    if (Q1 instanceof ZPParser.ZPUw|
                            Q1 instanceof ZPParser.ZPUwR|
                            Q1 instanceof ZPParser.ZPU |
                            Q1 instanceof ZPParser.ZPUR) isZp=true;
                }
            }


            // Folding starts from the rightmost group and works inward, so each cross branch sees
            // everything to its right in parallel.
            if (isZp) {
                // letzten 3 Komponenten sind Zi,Ln,Ln+1
                // Ln = parallele Verbindung von Ln mit Zi+1
                for(int i=Z.size()-3;i>0;i-=3) {
                    // Example for length 7: i=4 gives Serie(Z4,Z5,Z6); then i=1 gives Serie(Z1,
                    // Parallel(Z2, Serie(Z4,Z5,Z6)), Z3). That is the impedance seen from the
                    // input.
                    if (Zp!=null) Zp=new ZPSerie("S1",Z.get(i),new ZPParallel("P1",Z.get(i+1),Zp),Z.get(i+2));
                    else Zp=new ZPSerie("S1",Z.get(i),Z.get(i+1),Z.get(i+2));
                }

                // Parameter nur Spannungsquelle (U UW UR UwR I IR)
                if (Q instanceof ZPLL) Quelle=null;
                // A bare voltage or current source becomes Quelle, and Zp stays the passive
                // network.
                if ((Q instanceof ZPParser.ZPUw)|(Q instanceof ZPParser.ZPUwR)|(Q instanceof ZPParser.ZPU)|(Q instanceof ZPParser.ZPUR)
                        |(Q instanceof ZPParser.ZPI)|(Q instanceof ZPParser.ZPIR)) Quelle = Q;
                // For a resistor in series with a source, the resistor is put in front of Zp as
                // internal resistance, and only the source part is kept as Quelle.
                if ((Q instanceof ZPSerie) && (Q.getZVect().size()==2)) {
                    // Parameter R und (U UW UR UwR I IR)
                    if (Q.getZVect().get(0) instanceof ZPR) { Zp=new ZPSerie("S1",Q.getZVect().get(0),Zp); Quelle = Q.getZVect().get(1); }
                    else if (Q.getZVect().get(1) instanceof ZPR) { Zp=new ZPSerie("S1",Q.getZVect().get(1),Zp); Quelle = Q.getZVect().get(0); }
                }
            }
        }


        // doppelte Komponenten eliminieren
        HashSet<String> names = new HashSet<String>();
        // Two passes: every entry first reports its names into Vnames, and only afterwards does
        // any entry run setNames with the shared sets. This way each entry sees the names of the
        // whole circuit, including entries after it.
        HashSet<String> Vnames = new HashSet<String>();
        for(Zweipol zx : Z) {
            zx.getNames(Vnames);
        }
        for(Zweipol zx : Z) {
            zx.setNames(names,Vnames);
        }


        // Wire removal and series/parallel merging run on the result of Zp.clone(), not on Zp
        // itself. setSchaltungsParameter therefore has to look components up in ZpRed separately.
        if (Zp!=null) {
            ZpRed=Zp.clone();
            ZpRed=ZpRed.reduceDraht().reduceSerPar();
        }
    }

    // prüfen ob die Schaltung linear ist -> es keine nicht linearen Widerstände gibt, die abhängig vom Strom sind (Brummkreisähnliche Aufgaben -> abh von dc Strom)
    @Override
    public boolean isLinear() {
        // Checks only the top-level entries; each entry decides for its own children.
        for (Zweipol Zx:Z) if (!Zx.isLinear()) return false;
        return true;
    }

    // prüfen ob die Schaltung umgeschaltet wird -> es gibt Bauteile die die Schaltungs Ursache oder Wirkung beeinflussen
    @Override
    public int numberSwitches() {
        int ret=0;
        // Sums the switch counts that the top-level entries report; zero means the circuit is not
        // switched.
        for (Zweipol Zx:Z) ret+=Zx.numberSwitches();
        return ret;
    }

    // prüfen ob die Schaltung reaktive Bauteile enthält
    @Override
    public boolean isLC() {
        // True as soon as one top-level entry reports a reactive part.
        for (Zweipol Zx:Z) if (Zx.isLC()) return true;
        return false;
    }

    // Gleichungssystem und Lösungsvektor der Schaltung für maxima
    @Override
    public void getMaximaVect(Vector<String> GS, Vector<String> LV,GSMODE gsmode) {
        // For a single component its own voltage is the circuit voltage, so that name is removed
        // from the solution vector. The index is decremented after each removal so that duplicates
        // are not skipped.
        if (Z.size()==1) {
            // LV ohne die Längsspannung rechts wenn es nur einen Zweig gibt.
            for (int i=0;i<LV.size();i++) {
                if (LV.get(i).equals(Z.get(0).getUName(gsmode))) {
                    LV.remove(i);
                    i--;
                }
            }
        }
        // Only reached when Z holds exactly two entries; the constructors that run optimizeZp
        // leave four instead.
        if (Z.size()==2) {
            GS.add(Z.get(0).getUName(gsmode)+Z.get(1).getUName(gsmode)+"=0");
            GS.add(Z.get(0).getIName(gsmode)+"="+Z.get(1).getIName(gsmode));
        }

        // In the ladder layout, i runs over the cross-branch indices 2, 5, 8, …. Each pass writes
        // one mesh voltage equation from bottom, cross-branch and top voltages, skipping wires and
        // unnamed entries.
        if (Z.size()>2) {
            // alle Parallelwiderstände
            for (int i=2;i<Z.size();i+=3) {
                String gl="";
                // Names are concatenated without operators, so each getUName result is expected to
                // carry its own sign.
                if (!(Z.get(i+1) instanceof ZPDraht) && Z.get(i+1).getName().length()>0) gl+=Z.get(i+1).getUName(gsmode);
                if (!(Z.get(i)   instanceof ZPDraht) && Z.get(i).getName().length()>0) gl+=Z.get(i).getUName(gsmode);
                if (!(Z.get(i-1) instanceof ZPDraht) && Z.get(i-1).getName().length()>0) gl+=Z.get(i-1).getUName(gsmode);
                // The first mesh is closed by the input voltage and set to zero. Every later mesh
                // equals the previous cross-branch voltage, for example for length 7: U6U5U4=U2.
                if (i==2) gl+=Z.get(i-2).getUName(gsmode)+"=0";
                else gl+="="+Z.get(i-3).getUName(gsmode);
                GS.add(gl);
            }
            // Stromgleichungen für Sternpunkte (alle NetX(x)[1] sind Sternpunktknoten)
            // passive Eingangsleitung überspringen
            if (!(Z.get(0) instanceof ZPLL)) GS.add(getIName(0,gsmode)+"="+getIName(1,gsmode));
            // Node equations at the two junctions of each cross branch. Example with a following
            // group (i=2): I1=I2+I4 at the top and I3=I2+I6 at the bottom.
            for (int i=2;i<Z.size();i+=3) {
                if (Z.size()>i+2) {
                    GS.add(getIName(i-1,gsmode)+"="+getIName(i,gsmode)+getIName(i+2,gsmode));
                    GS.add(getIName(i+1,gsmode)+"="+getIName(i,gsmode)+getIName(i+4,gsmode));
                } else {
                    // In the last group there is no further branch, so top, cross-branch and
                    // bottom carry the same current.
                    GS.add(getIName(i-1,gsmode)+"="+getIName(i,gsmode));
                    GS.add(getIName(i,gsmode)+"="+getIName(i+1,gsmode));
                }
            }

            // Widerstandsnamen einsetzen, die keine Namen haben
            for (int i=0;i<Z.size();i++) if (Z.get(i).getName().length()<1) LV.add(gsmode.prefix()+"IDr"+i);
        }
        // Only a circuit with a folded Zp gets the overall input equations. With one entry, Ue and
        // Ie are that entry's voltage and current; otherwise Ue is tied to the input element's
        // voltage and Ie to the current of index 1.
        if (isZweipol()) {
            if (Z.size()==1) {
                GS.add(gsmode.prefix()+"Ue="+Z.get(0).getUName(gsmode));
                GS.add(gsmode.prefix()+"Ie="+getIName(0,gsmode));
            } else {
                GS.add(gsmode.prefix()+"Ue"+Z.get(0).getUName(gsmode)+"=0");
                GS.add(gsmode.prefix()+"Ie="+getIName(1,gsmode));
            }
            LV.add(gsmode.prefix()+"Ie");
            // Ue is only solved for when the input is an active element; for a line input it is
            // left out of the unknowns.
            if (!(Z.get(0) instanceof ZPLL)&&Z.size()>1) LV.add(gsmode.prefix()+"Ue");
        }

        // An open output defines Ua as the voltage over the output line slot at index size-2.
        if (isVierpolAusgangOffen()) {
            GS.add(gsmode.prefix()+"Ua="+Z.get(Z.size()-2).getUName(gsmode));
            LV.add(gsmode.prefix()+"Ua");
        }
    }

    // Maxima-Code generieren
    public abstract String getMaxima(PluginMaximaCalcModeDto pluginMaximaCalcMode);

    // maxima gleichungssystem als maxima Code liefern
    public static String maximaGS(Vector<String> GS) {
        // Produces a bracketed, comma-separated list; an empty vector gives "[]".
        String del="";
        String ret="[";
        for (String g:GS) { ret+=del+g; del=","; }
        ret+="]";
        return ret;
    }

    // maxima lösungsvektor als maxima Code liefern
    public static String maximaLV(Vector<String> LV) {
        // Unlike maximaGS, an empty vector gives an empty string rather than "[]", because the
        // opening bracket is emitted only with the first element.
        String ret = "";
        String del ="[";
        for (String l:LV) { ret+=del+l; del=","; }
        if (LV.size()>0) ret+="]";
        return ret;
    }

    // maxima Killoperator für Lösungsvektor liefern
    public static String killLV(Vector<String> LV) {
        // Plain comma-separated names without brackets, for use inside a Maxima kill(...) call.
        String ret="";
        String del="";
        for (String l:LV) { ret+=del+l; del=","; }
        return ret;
    }


    /**
     * Emits one assignment per unknown. Each starts with "$", the Maxima statement terminator that
     * suppresses output. Example with LV ["Ie"] and Loesung "s": "$Ie:ev(Ie,s)", or
     * "$Ie:expand(ev(Ie,s)),numer" when both maxima and preCalc are set.
     */
    public static String maximaLoesung(Vector<String> LV, String Loesung,PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        String ret="";
        for (String l:LV) {
            if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc)
                ret+="$"+l+":expand(ev("+l+","+Loesung+")),numer";
            else
                ret+="$"+l+":ev("+l+","+Loesung+")";
        }
        return ret;
    }


    // Schaltungsangabe generieren
    public String getAngabe(String params) {
        // Builds a TeX task text whose {…} placeholders use the same names that generateDatasets
        // and getVars register.
        String ret="";
        String komma="";
        // The input voltage is given only for a single component or a line input; an input that is
        // itself a source gets its value from its component entry below. The DC item is added only
        // for circuits with reactive parts.
        if (Z.size()==1) {
            ret+=komma+"$U_{ges}={Ue}$";
            komma=KOMMA;
            if (isLC()) ret+=komma+"$U_{ges,DC}={dcUe}$";
        }  else {
            if (Z.get(0) instanceof ZPLL) {
                ret+=komma+"$U_{e}={Ue}$";
                komma=KOMMA;
                if (isLC()) ret+=komma+"$U_{e,DC}={dcUe}$";
            }
        }
        // Only variable components without a fixed value appear. Gesucht components are left out
        // of the text, but they still set the separator.
        for (Zweipol zx:getBauteilListe()) {
            if (zx instanceof ZPObjektVariable zo) {
                if (zo.getFixwert()==null) {
                    switch (zx.getType()) {
                        case R:
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$";
                            komma=KOMMA; break;
                        case C:
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$";
                            komma=KOMMA; break;
                        case L:
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$";
                            komma=KOMMA; break;
                        case UQ:
                            // Sources use "U" or "I" plus the component name as placeholder
                            // instead of the origin name, matching the dataset names.
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={U"+zx.getName()+"}$";
                            komma=KOMMA; break;
                        case IQ:
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={I"+zx.getName()+"}$";
                            komma=KOMMA; break;
                        case Z:
                            if (!zo.isGesucht()) ret+=komma+"$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$";
                            komma=KOMMA; break;
                    }
                }
            }
        }
        // The params argument is not used in building the text.
        return ret;
    }

    // Datensätze für die Schaltungsangabe generieren
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        // Mirrors getAngabe and getVars, so every placeholder gets a dataset. The
        // non-short-circuit "|" evaluates Z.get(0) even for a single entry, so Z must not be
        // empty.
        if (Z.size()==1|Z.get(0) instanceof ZPLL) {
            datasetDtoList.add(new PluginDatasetDto("Ue","5-30","V",true));
            if (isLC()) datasetDtoList.add(new PluginDatasetDto("dcUe","3-10","V",true));
        }
        for (Zweipol zx:getBauteilListe()) {
            if (zx instanceof ZPObjektVariable zo) {
                if (zo.getFixwert()==null) {
                    switch (zx.getType()) {
                        // Each component type gets a default range string and a unit; component
                        // types not listed add no dataset.
                        case R:  datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1k-5k", "Ohm",true)); break;
                        case C:  datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:0.6u-3u", "F",true)); break;
                        case L:  datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "E12:1m-10m", "H",true)); break;
                        case UQ: datasetDtoList.add(new PluginDatasetDto("U" + zx.getName(), "5-20", "V",true)); break;
                        case IQ: datasetDtoList.add(new PluginDatasetDto("I" + zx.getName(), "0.005-0.1", "A",true)); break;
                        case Z:  datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(), "C3:1k-5k arg -90°-90°", "Ohm",true)); break;
                    }
                }
            }
        }
    }

    // Variablennamen der Schaltungsangabe liefern
    public Vector<String> getVars() {
        // Returns the same names, in the same order, as generateDatasets registers.
        Vector<String> ret = new Vector<String>();
        if (Z.size()==1|Z.get(0) instanceof ZPLL) {
            ret.add("Ue");
            if (isLC()) ret.add("dcUe");
        }
        for (Zweipol zx:getBauteilListe()) {
            if (zx instanceof ZPObjektVariable zo) {
                if (zo.getFixwert()==null) {
                    switch (zx.getType()) {
                        case R:  ret.add(zx.getOriginName()); break;
                        case C:  ret.add(zx.getOriginName()); break;
                        case L:  ret.add(zx.getOriginName()); break;
                        case UQ: ret.add("U" + zx.getName()); break;
                        case IQ: ret.add("I" + zx.getName()); break;
                        case Z:  ret.add(zx.getOriginName()); break;
                    }
                }
            }
        }
        return ret;
    }

    // Komponentenliste erstellen
    public Vector<Zweipol> getBauteilListe(){
        // Returns a fresh vector filled by calcBauteilListe, so callers may add to it without
        // touching Z.
        Vector<Zweipol> ret = new Vector<Zweipol>();
        calcBauteilListe(ret);
        return ret;
    }

    // getter
    public Vector<Zweipol> getZ() { return Z; }
    public Zweipol getZp() {
        return Zp;
    }
    public Zweipol getZpRed() {
        return ZpRed;
    }
    public Zweipol getQuelle() {
        return Quelle;
    }
    // setter
    public void setZp(Zweipol Z) {
        this.Zp=Z;
    }
    public void setZpRed(Zweipol Z) {
        this.ZpRed=Z;
    }
    // Parameterzweipol referenzieren
    public Zweipol getZ(int i) {
        // Indices at or beyond the size give null; a negative index makes Vector throw.
        if (i<Z.size()) return Z.get(i);
        else return null;
    }

    // Schaltungsdaten als Fktstring
    public String getParserString() throws Exception {
        // Joins each entry's parser string with commas; a null entry leaves an empty slot, for
        // example "a,,c".
        String del="";
        String ret="";
        for (Zweipol zx:Z) {
            ret+=del;
            if (zx!=null) ret+=zx.getParserString();
            del=",";
        }
        return ret;

    }

    // Zweipol z an Stelle mit x,y mit in w Grad gedrehter aktuellen Bezugsrichtung und Schriftgröße M zeichnen
    public static void paintZp(Zweipol z,Graphics2D g,int x,int y,int w,int M,SchaltungsPrintMode printmode) {
        // Wx=+1 Wy=0 -> w=0
        // Wx=0 Wy=+1 -> w=90
        // Wx=-1 Wy=0 -> w=180
        // Wx=0 Wy=-1 -> w=270  ->  w=-90
        // cos(-w)   sin(-w)
        // -sin(-w)  cos(-w)
        double al=w*Math.PI/180;
        // Moves the origin to (x,y) and rotates by -w degrees, so the component draws along its
        // own x-axis starting at 0,0. The rotation and translation are then undone in reverse
        // order to restore g's transform. Example: w=90 rotates by -π/2, so the component is drawn
        // upward on screen.
        g.translate(x,y);
        g.rotate(-al);
        z.paintS(g,0,0,M,printmode,w);
        g.rotate(al);
        g.translate(-x,-y);
    }

    // Schaltung anzeigen M ist die Schrifthöhe (=Kästchenseitenlänge), Einheiten x und y sind M. x,y ist der Koordinatenursprung
    @Override
    public void paintS(Graphics2D g,int x,int y,int M,SchaltungsPrintMode printmode,int w) {
        // Textausgaben : x und y sind die Textkoordinaten, modeh und modev flags wie der Text ausgerichtet wird
        AwtText.HPOSITION hc=AwtText.HPOSITION.CENTER, hl=AwtText.HPOSITION.LEFT, hr=AwtText.HPOSITION.RIGHT;
        AwtText.VPOSITION vc=AwtText.VPOSITION.CENTER, vb=AwtText.VPOSITION.BOTTOM, vt=AwtText.VPOSITION.TOP;
        Font font=g.getFont();
        // Labels use half the grid size, for example 10 for M=20; the original font is restored at
        // the end.
        g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));

        switch (Z.size()) {
            case 0: {
                // leere Schaltung
                break;
            }

            case 1: {
                // einzelner Zweipol
                Z.get(0).paintS(g,x+M/2,y+M/2+Z.get(0).getSb()*M/2,M,printmode,w);
                break;
            }

            case 2: {
                // zwei Zweipole
                x+=M/2;
                y+=M/2;
                // Both entries are drawn vertically side by side, Z0 upward from its lower end
                // (90) and Z1 downward from its upper end (-90), vertically centred in the common
                // height h. Two polylines then join their tops and bottoms.
                int h=Math.max(Z.get(0).getSh(),Z.get(1).getSh());
                int x1=x+Z.get(0).getSb()*M/2, x2=x+Z.get(0).getSb()*M/2+2*M+Z.get(1).getSb()*M/2;
                paintZp(Z.get(0),g,x1,y+M/2+(h-Z.get(0).getSh())*M/2+Z.get(0).getSh()*M,90,M,printmode);
                paintZp(Z.get(1),g,x2,y+M/2+(h-Z.get(1).getSh())*M/2,-90,M,printmode);
                g.setColor(Color.black);
                g.drawPolyline(new int[]{x1, x1, x2, x2},
                        new int[]{y+M/2+(h-Z.get(0).getSh())*M/2, y+M/4, y+M/4, y+M/2+(h-Z.get(1).getSh())*M/2},
                        4);
                g.drawPolyline(new int[]{x1, x1, x2, x2},
                        new int[]{y+M/2+Z.get(0).getSh()*M+(h-Z.get(0).getSh())*M/2, y+h*M+3*M/4,y+h*M+3*M/4, y+M/2+Z.get(1).getSh()*M+(h-Z.get(1).getSh())*M/2},
                        4);
                break;
            }

            default: {
                // mehrere Komponenten, handerzeichnen
                x+=M/2;
                y+=M/2;
                // Sx, Sy and Sw store each entry's anchor point and drawing angle, so that the
                // wiring below can reach element ends. A horizontal element spans Sh*M from its
                // anchor.
                int[] Sx = new int[Z.size()], Sy=new int[Z.size()], Sw = new int[Z.size()];

                // erster Widerstand ist Eingangs-Quelle
                Sx[0]=x+b[0]*M/2; Sy[0]=y+ho*M+(hm-Z.get(0).getSh())*M/2+Z.get(0).getSh()*M; Sw[0]=90;
                if (!(Z.get(0) instanceof ZPLL)) {
                    paintZp(Z.get(0),g,Sx[0],Sy[0],Sw[0],M,printmode);
                }
                for(int i=1;i<Z.size();i++) {
                    Zweipol zx = Z.get(i);
                    // The same index mapping as calcS: sp is the group's column, spx the left edge
                    // of that column in pixels.
                    int sp=(i-1)/3*2+1;
                    int spx=x; for (int j=0;j<sp;j++) spx+=b[j]*M;
                    switch ((i-1)%3) {
                        // Top elements run rightward (0) from their left end. Cross branches run
                        // downward (-90) from their top end. Bottom elements run leftward (-180)
                        // from their right end, which is why the wiring adds or subtracts Sh*M.
                        case 0: Sx[i]=spx+(b[sp]-zx.getSh())*M/2;       Sy[i]=y+ho*M/2;                        Sw[i]=0; break;
                        case 1: Sx[i]=spx+b[sp]*M+b[sp+1]*M/2;          Sy[i]=y+ho*M+(hm-zx.getSh())*M/2;      Sw[i]=-90; break;
                        case 2: Sx[i]=spx+(b[sp]-zx.getSh())*M/2+zx.getSh()*M; Sy[i]=y+ho*M+hm*M+hu*M/2;                     Sw[i]=-180; break;
                        default:
                            break;
                    }
                    // Everything is drawn except an output line in slot size-2; that slot is shown
                    // as terminals instead.
                    if (i!=Z.size()-2||!(zx instanceof ZPLL)) paintZp(zx,g,Sx[i],Sy[i],Sw[i],M,printmode);
                }
                // Drähte und Spannungspfeile einzeichnen
                g.setColor(Color.black);
                // For a line input, two terminal circles of radius 8 are drawn at the heights of
                // the top and bottom rows, joined to the first top element's left end and the
                // first bottom element's left end.
                if (Z.get(0) instanceof ZPLL) {
                    // passive ZPLL Leitung
                    // Klemmen zeichnen
                    g.drawOval(Sx[0]-8,Sy[1]-8,8*2,8*2);   // Eingangsklemme 1
                    g.drawOval(Sx[0]-8,Sy[3]-8,8*2,8*2);   // Eingangsklemme 2
                    g.drawLine(Sx[0]+8,Sy[1],Sx[1],Sy[1]);
                    g.drawLine(Sx[0]+8,Sy[3],Sx[3]-(Z.get(3).getSh())*M,Sy[3]);
                    // Pfeil zeichnen
                    if (PaintUePfeil.printPfeil) {
                        g.setColor(Color.blue);
                        GO.drawArrow(g,Sx[0],Sy[1]+M,Sx[0],Sy[3]-M,"","",-90,false);
                        String t;
                        if (PaintUePfeil.printname) {
                            t="U_{"+Zweipol.tn(alternativNameUe.length()>0? alternativNameUe:"e")+"}";
                            AwtText.printTextRotate(g,Sx[0]+M/8,(Sy[1]+Sy[3])/2,0,0,M*0.5,t,hl,vb,PaintUePfeil.underline,null,true);
                        }
                        if (PaintUePfeil.printwert) { // wenn im Pfeilparameter !
                            Complex c = Zp.getU();
                            t="";
                            if (c.isreal()) t = new CalcDoubleEinheit(c.getReal(),"V").toTex(new PrintPrecision(3));
                            else t = new CalcComplexEinheit(c,Einheit.parseEinheit("V")).toTex(new PrintPrecision(3));
                            g.setColor(Zweipol.C_WERT); // Wert ausgeben
                            AwtText.printTextRotate(g,Sx[0]+M/8,(Sy[1]+Sy[3])/2+M/8,0,0,M*0.3,t,hl,vt,false,null,true);
                        }
                    }
                    // Pfeil zeichnen
                    if (PaintIePfeil.printPfeil) {
                        g.setColor(Color.red);
                        GO.drawArrow(g,Sx[0]+10,Sy[1],Sx[0]+10+M*3/4,Sy[1],"","",0.0,false);
                        String t;
                        if (PaintIePfeil.printname) {
                            t="I_{"+Zweipol.tn(alternativNameIe.length()>0? alternativNameIe:"e")+"}";
                            AwtText.printTextRotate(g,Sx[0]+10+M/2,Sy[1]-M/8,0,0,M*0.5,t,hc,vb,PaintIePfeil.underline,null,true);
                        }
                        if (PaintIePfeil.printwert) {
                            Complex c = Zp.getI();
                            t="";
                            if (c.isreal()) t = new CalcDoubleEinheit(c.getReal(),"A").toTex(new PrintPrecision(3));
                            else t = new CalcComplexEinheit(c,Einheit.parseEinheit("A")).toTex(new PrintPrecision(3));
                            g.setColor(Zweipol.C_WERT); // Wert ausgeben
                            AwtText.printTextRotate(g,Sx[0]+10+M/2,Sy[1]+M/8,0,0,M*0.3,t,hc,vt,false,null,true);
                        }
                    }
                } else {
                    // andere Quelle
                    // Drähte in 3 Linien zeichnen
                    g.drawPolyline(new int[]{Sx[0],Sx[0],Sx[1]},new int[]{Sy[0]-(Z.get(0).getSh())*M,Sy[1],Sy[1]},3);
                    g.drawPolyline(new int[]{Sx[0],Sx[0],Sx[3]-(Z.get(3).getSh())*M},new int[]{Sy[0],Sy[3],Sy[3]},3);
                }


                g.setColor(Color.black);
                // Output terminals sit at the x of the output line slot and at the heights of the
                // last top and bottom elements.
                if (Z.get(Z.size()-2) instanceof ZPLL) {
                    // Klemmen zeichnen + Leitungen am Ausgang
                    g.drawOval(Sx[Z.size()-2]-8,Sy[Z.size()-3]-8,8*2,8*2);   // Ausgangsklemme 1
                    g.drawOval(Sx[Z.size()-2]-8,Sy[Z.size()-1]-8,8*2,8*2);   // Ausgangsklemme 2
                    g.drawLine(Sx[Z.size()-2]-8,Sy[Z.size()-3],Sx[Z.size()-3]+(Z.get(Z.size()-3).getSh())*M,Sy[Z.size()-3]);
                    g.drawLine(Sx[Z.size()-2]-8,Sy[Z.size()-1],Sx[Z.size()-1],Sy[Z.size()-1]);
                    // Pfeil zeichnen
                    if (PaintUaPfeil.printPfeil) {
                        g.setColor(Color.blue);
                        GO.drawArrow(g,Sx[Z.size()-2],Sy[Z.size()-3]+M,Sx[Z.size()-2],Sy[Z.size()-1]-M,"","",-90,false);
                        String t;
                        if (PaintUaPfeil.printname) {
                            t="U_{"+Zweipol.tn(alternativNameUa.length()>0? alternativNameUa:"a")+"}";
                            // The label height uses the first group's rows; all top and all bottom
                            // elements share one y, so this midpoint holds for every group.
                            AwtText.printTextRotate(g,Sx[Z.size()-2]+M/8,(Sy[1]+Sy[3])/2,0,0,M*0.5,t,hl,vb,PaintUaPfeil.underline,null,true);
                        }
                        if (PaintUaPfeil.printwert) {
                            // Output values are read from the output line entry, not from Zp.
                            Complex c = Z.get(Z.size()-2).getU();
                            t="";
                            if (c.isreal()) t = new CalcDoubleEinheit(c.getReal(),"V").toTex(new PrintPrecision(3));
                            else t = new CalcComplexEinheit(c,Einheit.parseEinheit("V")).toTex(new PrintPrecision(3));
                            g.setColor(Zweipol.C_WERT); // Wert ausgeben
                            AwtText.printTextRotate(g,Sx[Z.size()-2]+M/8,(Sy[1]+Sy[3])/2+M/8,0,0,M*0.3,t,hl,vt,false,null,true);
                        }
                    }
                    // Pfeil zeichnen
                    if (PaintIaPfeil.printPfeil) {
                        g.setColor(Color.red);
                        GO.drawArrow(g,Sx[Z.size()-2]-10-M*3/4,Sy[1],Sx[Z.size()-2]-10,Sy[1],"","",0.0,false);
                        String t;
                        if (PaintIaPfeil.printname) {
                            t="I_{"+Zweipol.tn(alternativNameIa.length()>0? alternativNameIa:"a")+"}";
                            AwtText.printTextRotate(g,Sx[Z.size()-2]-10-M/2,Sy[1]-M/8,0,0,M*0.5,t,hc,vb,PaintIaPfeil.underline,null,true);
                        }
                        if (PaintIaPfeil.printwert) {
                            Complex c = Z.get(Z.size()-2).getI();
                            t="";
                            if (c.isreal()) t = new CalcDoubleEinheit(c.getReal(),"A").toTex(new PrintPrecision(3));
                            else t = new CalcComplexEinheit(c,Einheit.parseEinheit("A")).toTex(new PrintPrecision(3));
                            g.setColor(Zweipol.C_WERT); // Wert ausgeben
                            AwtText.printTextRotate(g,Sx[Z.size()-2]-10-M/2,Sy[1]+M/8,0,0,M*0.3,t,hc,vt,false,null,true);
                        }
                    }
                } else {
                    // keine passive Leitung Ausgang abschließen
                    // Drähte immer auf Sx[i]
                    int li = Z.size()-2;
                    g.drawPolyline(new int[]{Sx[li-1]+(Z.get(li-1).getSh())*M,Sx[li],Sx[li]},new int[]{Sy[li-1],Sy[li-1],Sy[li]},3);
                    g.drawPolyline(new int[]{Sx[li+1],Sx[li],Sx[li]},new int[]{Sy[li+1],Sy[li+1],Sy[li]+(Z.get(li).getSh())*M},3);
                }

                g.setColor(Color.black);
                // Covers every group except the last; each gets junction dots at both ends of its
                // cross branch and wires to the next group's top and bottom elements.
                for (int li=1;li<Z.size()-3;li+=3){
                    // Sternpunktknoten und 3 Leitungen Li Verbindung zwischen parallelen Zweigen dazu zeichnen
                    g.fillOval(Sx[li+1]-4,Sy[li]-4,8,8);
                    g.fillOval(Sx[li+1]-4,Sy[li+2]-4,8,8);
                    g.drawLine(Sx[li]+(Z.get(li).getSh())*M,Sy[li],Sx[li+3],Sy[li]);
                    g.drawLine(Sx[li+2],Sy[li+2],Sx[li+5]-(Z.get(li+5).getSh())*M,Sy[li+2]);
                    //oben
                    g.drawLine(Sx[li+1],Sy[li],Sx[li+1],Sy[li+1]);
                    //unten
                    g.drawLine(Sx[li+1],Sy[li+2],Sx[li+1],Sy[li+1]+(Z.get(li+1).getSh())*M);
                }
                break;
            }

        }
        g.setFont(font);
    }

    // Schaltungsausmaß berechnen für paint(...)
    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        // Children are measured first because the sizes below read their getSb and getSh.
        for (Zweipol zx:Z) zx.calcS(printmode);
        switch (Z.size()) {
            case 0: {
                // leere Schaltung
                Sb=0; Sh=0;
                break;
            }


            case 1: {
                // einzelner Widerstand
                Sb=Z.get(0).getSb();
                Sh=Z.get(0).getSh();
                break;
            }


            case 2: {
                // zwei Widerstände
                // h = vertikale Höhe für Zweipol (parallel)
                Sb=Math.max(Z.get(0).getSh(),Z.get(1).getSh())+1;
                Sh=Z.get(0).getSb()+Z.get(1).getSb()+2;
                break;
            }


            default: {
                // One column for the input plus two per group; for example, length 7 gives 5
                // columns.
                b=new int[(Z.size() - 1) / 3 * 2 + 1];
                // The middle row starts at the input's length. Top and bottom rows take the
                // largest breadth, the middle row the largest cross-branch length, and each column
                // the largest extent of its members.
                ho=1; hm=Z.get(0).getSh(); hu=1;b[0]=Math.max(1,Z.get(0).getSb());
                for(int i=1;i<Z.size();i++) {
                    Zweipol zx = Z.get(i);
                    int sp=(i-1)/3*2+1;
                    switch ((i-1)%3) {
                        case 0: ho=Math.max(ho,zx.getSb()); b[sp]=Math.max(b[sp],zx.getSh());      break;
                        case 1: hm=Math.max(hm,zx.getSh());  b[sp+1]=Math.max(b[sp+1],zx.getSb()); break;
                        case 2: hu=Math.max(hu,zx.getSb());  b[sp]=Math.max(b[sp],zx.getSh());     break;
                        default:
                            break;
                    }
                }
                // Example: length 4 with every child Sb=1, Sh=3 gives b=[1,3,1], ho=1, hm=3, hu=1,
                // so Sh=5 and Sb=5.
                Sh=0;
                for(int i:b) Sh+=i;
                Sb=ho+hm+hu;
                break;
            }
        }
    }
    @Override
    public int getSb() { return Sb; }
    @Override
    public int getSh() { return Sh; }

    // prüfen ob Schaltung ein Zweipol
    public boolean isZweipol() { return Zp!=null; }

    // prüfen ob Schaltung eine ebene Schaltung (Vierpol)
    public boolean isVierpol() {
        // Requires a line both at the input and in the output slot, index size-2.
        if ((Z.size()>1)&&(Z.get(0) instanceof ZPLL)&&(Z.get(Z.size()-2) instanceof ZPLL)) return true; else return false;
    }

    // prüfen ob Schaltung eine ebene Schaltung (Vierpol) bei der der Ausgang kurzgeschlossen ist
    public boolean isVierpolAbgeschlossen() {
        // A line input without an output line, so the last cross branch closes the ladder.
        if ((Z.size()>1)&&(Z.get(0) instanceof ZPLL)&&!(Z.get(Z.size()-2) instanceof ZPLL)) return true; else return false;
    }

    // prüfen ob Schaltung eine ebene Schaltung (Vierpol) bei der der Ausgang nicht abgeschlossen ist
    public boolean isVierpolAusgangOffen() {
        // Only the output slot is checked; the input may be a source.
        if ((Z.size()>1)&&(Z.get(Z.size()-2) instanceof ZPLL)) return true; else return false;
    }

    // prüfen ob Schaltung aktive Bauteile (Quellen) hat oder passiv ist
    public boolean isActive() {
        for (Zweipol zx : Z) if (zx.isActive()) return true;
        return false;
    }
    // prüfen ob es passiv ist
    public boolean isPassiv() { return !isActive(); }
    // prüfen ob Schaltung nur passive Bauteile rechts der Quelle hat
    public boolean isPassivRechts() {
        // A single component is checked directly. Otherwise the input must pass isQuelle, so a
        // series resistor-plus-source input gives false, and every later entry must be passive.
        if (Z.size()==1) {
            return !Z.get(0).isActive();
        }
        if (!isQuelle(Z.get(0))) return  false;
        for (int i=1;i<Z.size();i++) if (Z.get(i).isActive()) return false;
        return true;
    }

    // prüfen ob Zweipol eine Quelle ist
    public boolean isQuelle(Zweipol Z) {
        // The parameter shadows the field Z. A ZPLL input line counts as a source here, which lets
        // optimizeZp fold line-input ladders.
        if ( !(Z instanceof ZPLL) & !(Z instanceof ZPParser.ZPUw)& !(Z instanceof ZPParser.ZPUwR) & !(Z instanceof ZPParser.ZPU) & !(Z instanceof ZPParser.ZPUR) & !(Z instanceof ZPParser.ZPI) & !(Z instanceof ZPParser.ZPIR)) return false;
        else return true;
    }

    // prüfen ob es nur Widerstände,Kapazitäten und Induktivitäten gibt (keine variablen oder Scheinwiderstände)
    public boolean isRLC() {
        // Checks only the top-level entries; each decides for its own children.
        for (Zweipol zx : Z) if (!zx.isRLC()) return false;
        return true;
    }


    // getZweipol zu einem bestimmten Namen
    public Zweipol getZweipol(String name) {
        Zweipol zy;
        for (Zweipol zx:Z) {
            // Returns the first non-null match, asking the top-level entries in list order.
            if ((zy=zx.getZweipol(name))!=null) return zy;
        }
        return null;
    }

    // Schaltungsparameter setzen
    public void setSchaltungsParameter(String params[]) {
        // Schaltungsparameter setzen
        for (int i=1;i<params.length;i++) {
            String param=params[i].trim();
            String werte[]=param.split(",");
            for (String wert:werte) {
                wert=wert.trim();
                // "old:new" renames. A name ending in a digit renames only that component. A bare
                // prefix replaces the prefix on every component whose name starts with it, for
                // example "R:X" turns R1 into X1 and R12 into X12. Pairs with more than one colon
                // are ignored.
                if (wert.matches("^.+:.+$")) {
                    // Zweipolnamen setzen
                    String pair[]=wert.split(":");
                    if (pair.length==2&&pair[0].length()>0&&pair[1].length()>0) {
                        if (pair[0].matches("^.*\\d+$")){
                            // exakter Bauteilname R1
                            Zweipol zx = getZweipol(pair[0]);
                            if (zx!=null) zx.setName(pair[1]);
                        } else {
                            // wenn nur Präfix angegeben wird, dann wird es auf alle Bauteile dieses Typs gesetzt R R1 R2 R3
                            for (Zweipol zp : getBauteilListe()) {
                                if (zp.getName().startsWith(pair[0])) {
                                    zp.setName(pair[1] + zp.getName().substring(pair[0].length()));
                                }
                            }
                        }
                    }
                } else if (wert.startsWith("U")||wert.startsWith("I")) {
                    // Spannungs und Stromparameter setzen (TODO Messwerte)
                    Pattern p = Zweipol.ZPrenamePattern;
                    Matcher m;
                    if ((m = p.matcher(wert)).find()) {
                        String namealt = m.group("alt");
                        String nameneu = m.group("neu");
                        String pars = m.group("par");
                        if (pars == null) pars = "";
                        Zweipol.PaintPfeil show=new Zweipol.PaintPfeil(true);
                        if (pars.contains("?")) show.printname=false;
                        if (pars.contains("_")) show.underline = true;
                        if (pars.contains("!")) show.printwert = true;
                        if (pars.contains("/")) show.ZDflip=true;
                        if (pars.contains("-")) show.printPfeil=false;

                        // "e" targets the input arrows and also writes to Zp and ZpRed, so it
                        // relies on the circuit having been folded into a Zweipol. The same
                        // PaintPfeil object is shared by all receivers, so a later change to it
                        // affects all of them.
                        if (namealt.equals("e")) {
                            // e-Pfeile (schaltungsbezogen)
                            if (wert.startsWith("U")) { PaintUePfeil=show;alternativNameUe=nameneu; Zp.alternativNameU=nameneu;Zp.PaintUPfeil=show; ZpRed.alternativNameU=nameneu;ZpRed.PaintUPfeil=show; }
                            if (wert.startsWith("I")) { PaintIePfeil=show;alternativNameIe=nameneu; Zp.alternativNameI=nameneu;Zp.PaintIPfeil=show;Zp.PrintI=true; ZpRed.alternativNameI=nameneu;ZpRed.PaintIPfeil=show;ZpRed.PrintI=true; }
                        } else if (namealt.equals("a")) {
                            // a-Pfeile (schaltungsbezogen)
                            if (wert.startsWith("U")) { PaintUaPfeil=show;alternativNameUa=nameneu; }
                            else if (wert.startsWith("I")) { PaintIaPfeil=show;alternativNameIa=nameneu; }
                        } else {
                            // Bauteilnamen
                            Zweipol zx = getZweipol(namealt);
                            Zweipol zxRed=null;
                            if (ZpRed!=null) zxRed=ZpRed.getZweipol(namealt);
                            if (zx != null) {
                                if (wert.startsWith("U")) { zx.PaintUPfeil=show;zx.alternativNameU=nameneu; }
                                if (wert.startsWith("I")) { zx.PaintIPfeil=show;zx.alternativNameI=nameneu; }
                            }
                            if (zxRed != null) {
                                if (wert.startsWith("U")) { zxRed.PaintUPfeil=show;zxRed.alternativNameU=nameneu; }
                                if (wert.startsWith("I")) { zxRed.PaintIPfeil=show;zxRed.alternativNameI=nameneu; }
                            }
                        }

                    } else {
                        // Fallback without a rename: the same flags, applied to the arrow settings
                        // only, with the names left unchanged.
                        p = Zweipol.ZPnamePattern;
                        if ((m = p.matcher(wert)).find()) {
                            String nam = m.group("name");
                            String pars = m.group("par");
                            Zweipol.PaintPfeil show=new Zweipol.PaintPfeil(true);
                            if (pars.contains("?")) show.printname=false;
                            if (pars.contains("_")) show.underline = true;
                            if (pars.contains("!")) show.printwert = true;
                            if (pars.contains("/")) show.ZDflip=true;
                            if (pars.contains("-")) show.printPfeil=false;
                            if (nam.equals("e")) {
                                // e-Pfeile (schaltungsbezogen)
                                if (wert.startsWith("U")) { PaintUePfeil=show; Zp.PaintUPfeil=show; ZpRed.PaintUPfeil=show; }
                                if (wert.startsWith("I")) { PaintIePfeil=show; Zp.PaintIPfeil=show;Zp.PrintI=true; ZpRed.PaintIPfeil=show;ZpRed.PrintI=true; }
                            } else if (nam.equals("a")) {
                                // a-Pfeile (schaltungsbezogen)
                                if (wert.startsWith("U")) { PaintUaPfeil=show; }
                                if (wert.startsWith("I")) { PaintIaPfeil=show; }
                            } else {
                                // Bauteile
                                Zweipol zx = getZweipol(nam);
                                if (zx!=null) {
                                    if (wert.startsWith("U")) { zx.PaintUPfeil=show; }
                                    if (wert.startsWith("I")) { zx.PaintIPfeil=show; }
                                }
                                if (ZpRed!=null) {
                                    Zweipol zxRed=ZpRed.getZweipol(nam);
                                    if (zxRed!=null) {
                                        if (wert.startsWith("U")) { zxRed.PaintUPfeil=show; }
                                        if (wert.startsWith("I")) { zxRed.PaintIPfeil=show; }
                                    }
                                }
                            }
                        }
                    }
                } else if (wert.equals("u")) UIunderline=true;
            }
        }
    }

}
