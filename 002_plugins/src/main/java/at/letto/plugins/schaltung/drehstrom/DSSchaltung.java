/*
 * Models a three-phase circuit as an ordered row of DSElement stages, parsed from one Element or
 * from the arguments of a Separator. The constructor collects the stages and simplifies them. It
 * also renames their components. The calculation calls calcBauteilListe, calcZBR and calcZ are
 * passed on to every stage. getMaxima joins the equations of each stage into one Maxima script.
 * That script solves for voltages and currents and derives apparent, active and reactive power for
 * each phase and each stage. For drawing, setSchaltungsParameter has to run before calcS and
 * paintS, because both read paintU and paintI by stage index and those vectors start out empty.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.Werte;
import at.letto.math.complex.Transfer;
import at.letto.math.parser.Element;
import at.letto.math.parser.Separator;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.plugintools.coords.AwtText;
import at.letto.plugins.plugintools.coords.GO;
import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Bounds;
import at.letto.plugins.schaltung.elektrotechnik.CalcableEL;
import at.letto.plugins.schaltung.elektrotechnik.CalcableWS;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.ZPObjektVariable;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DSSchaltung extends Schaltung implements CalcableWS {

    /**
     * Frequency from the most recent calcZ call. It stays 0 until calcZ is called.
     */
    private double f;
    /**
     * Stages in left-to-right order. Index 0 is treated as the left end and the last index as the
     * right end, both when building equations and when painting.
     */
    public Vector<DSElement> dsElements;
    /**
     * One flag per stage index: whether a block of voltage arrows is drawn right after that stage.
     * setSchaltungsParameter rebuilds this vector.
     */
    Vector<Boolean> paintU = new Vector<>();
    /**
     * One flag per stage index: whether a block of current arrows is drawn right after that stage.
     */
    Vector<Boolean> paintI = new Vector<>();

    /**
     * A Separator yields one stage per non-null argument, in argument order. Any other element
     * yields a single stage. If the parseable object is not a DSElement, the cast throws
     * ClassCastException.
     */
    public DSSchaltung(Element e) throws Exception {
        dsElements=new Vector<>();
        if (e instanceof Separator) {
            for (Element a : ((Separator) e).getArguments()) {
                if (a != null) dsElements.add(((DSElement) a.getParseableObject()));
            }
        } else {
            dsElements.add((DSElement) e.getParseableObject());
        }
        optimize();
    }

    /**
     * The order matters: brackets are removed first, then series and parallel groups are reduced,
     * and only then are names assigned to the components that remain.
     */
    private void optimize() {
        // Klammern löschen
        for (int i = 0; i < dsElements.size(); i++) {
            dsElements.get(i).delKlammern();
        }
        // Reihen und Parallelschaltungen vereinfachen
        for (int i = 0; i < dsElements.size(); i++) {
            dsElements.get(i).reduceSerPar();
        }
        // Bezeichner neu vergeben
        HashSet<String> names = new HashSet<>();
        // All existing names from every stage go into Vnames before any stage is renamed. This way
        // each setNames call sees the names of the whole circuit, not just those of earlier
        // stages. The set names is shared by all setNames calls, so whatever they add to it
        // carries over from one stage to the next.
        HashSet<String> Vnames = new HashSet<>();
        for (int i = 0; i < dsElements.size(); i++) {
            for (int j = 0; j < dsElements.get(i).Z.size(); j++) {
                dsElements.get(i).Z.get(j).getNames(Vnames);
            }
        }
        for (int i = 0; i < dsElements.size(); i++) {
            for (int j = 0; j < dsElements.get(i).Z.size(); j++) {
                dsElements.get(i).Z.get(j).setNames(names, Vnames);
            }
        }
    }

    public double getF() {
        return f;
    }

    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        // Every stage adds to the same list in stage order, so ZP ends up holding the components
        // of the whole circuit.
        for (DSElement ds : dsElements) ds.calcBauteilListe(ZP);
    }

    @Override
    public void calcZBR() {
        for (DSElement ds : dsElements) ds.calcZBR();
    }

    @Override
    public void calcZ(double f) {
        // f is stored before the stages are recalculated, so getF reports the frequency of the
        // last impedance calculation.
        this.f = f;
        for (DSElement ds : dsElements) ds.calcZ(f);
    }

    @Override
    public void calcOff() {
    }

    @Override
    public Bounds getBoundsU() {
        // Voltage bounds are fixed at (0,0) and are not derived from any results.
        return new Bounds(0.0,0.0);
    }

    @Override
    public Bounds getBoundsI() {
        return new Bounds(0.0,0.0);
    }

    @Override
    public Transfer getTransferFunction(String param) {
        // No transfer function is provided for any parameter, so callers receive null.
        return null;
    }

    @Override
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        // Free voltage sources take these values in the order they appear. The first three form a
        // symmetric set with phase shifts of 0, -120 and -240 degrees, and the fourth gets 10. The
        // array has four entries.
        String sU [] = {"230","C:230arg-120°","C:230arg-240°","10"};
        int ui=0;
        for (Zweipol zx : getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    switch (zx.getType()) {
                        case R -> datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(),"E12:1k-5k","Ohm",true));
                        case C -> datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(),"E12:0.6u-3u","F",true));
                        case L -> datasetDtoList.add(new PluginDatasetDto(zx.getOriginName(),"E12:1m-10m","H",true));
                        // ui counts only free voltage sources, so fixed sources and other
                        // component types do not use up an entry of sU.
                        case UQ -> datasetDtoList.add(new PluginDatasetDto("U"+zx.getName(),sU[ui++],"V",true));
                        case IQ -> datasetDtoList.add(new PluginDatasetDto("I"+zx.getName(),"0.005-0.1","A",true));
                    }
                }
            }
        }
    }


    @Override
    public String getMaxima(PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        String ret = "declare(s,complex)$";
        CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
        Vector<String> GS = new Vector<>(); // Gleichungssystem
        Vector<String> LV = new Vector<>(); // Liste der Lösungsvariablen
        for (int i = 0; i<dsElements.size();i++) {
            SchaltungsPrintMode.POSITION position;
            // The first stage is LINKS and the last is RECHTS, unless there is only one stage; the
            // i==0 test comes first, so a single stage is LINKS.
            if (i==0) position = SchaltungsPrintMode.POSITION.LINKS;
            else if (i==dsElements.size()-1) position = SchaltungsPrintMode.POSITION.RECHTS;
            else position = SchaltungsPrintMode.POSITION.MITTE;
            DSElement ds = dsElements.get(i);
            String indexL;
            String indexR;
            // Names the nodes on each side of a stage so that neighbouring stages share them.
            // Stage 0 uses "z" and "", stage 1 uses "" and "a", and stage i from 2 on uses the
            // letters i-2 and i-1. For example, stage 3 gets "b" and "c", and stage 4 starts at
            // "c". The right index of each stage therefore equals the left index of the next one.
            if (i==0) {
                indexL="z";
                indexR="";
            } else if (i==1) {
                indexL="";
                indexR="a";
            } else {
                indexL = ""+(char)('a'+i-2);
                indexR = ""+(char)('a'+i-1);
            }
            // Phasengleichungen und Lösungsvariable sammeln
            GS.addAll(ds.getMaximaGSVect(indexL,indexR, position));
            LV.addAll(ds.getLoesungsVektor(indexL,indexR, position));
        }
        // redundante Sätze löschen
        getMaximaVect(GS,LV,gsmode);

        // bekannte Zweipole Variable setzen
        for (Zweipol zx : getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                // Each component with a fixed value becomes a Maxima assignment name:value, with
                // the value converted by Werte.parseWert.
                if (zo.getFixwert() != null) {
                    ret += zx.getName()+":"+ Werte.parseWert(zo.getFixwert());
                    ret += "$";
                }
            }
        }
        // Kill und Declare
        ret += "kill(" + killLV(LV) + ")";
        ret += "$declare([" + killLV(LV) + "],complex)";
        // GS
        ret += "$GS:" + maximaGS(GS);
        // LV
        ret += "$LV:" + maximaLV(LV);
        // With preCalc, s is replaced by j·2πf before solving. In maxima mode the result is also
        // expanded and evaluated numerically; otherwise only the substitution is done.
        if (pluginMaximaCalcMode.preCalc) {
            if (pluginMaximaCalcMode.maxima) ret += "$GS:expand(ev(GS,s=%i*2.0*%pi*f)),numer";
            else                             ret += "$GS:ev(GS,s=%i*2.0*%pi*f)";
        }
        //Lösen:
        ret += "$L:solve(GS,LV)";
        // The numeric expansion of the solution is only added when both maxima and preCalc are
        // set.
        if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) ret += "$L:expand(L),numer";
        // Ergebnisse Bezeichnungen
        ret += maximaLoesung(LV,"L",pluginMaximaCalcMode);
        // Komplexe Größen in Betrag Phase umwandeln und .re und .im
        String s = "s=%i*2*%pi*f";
        for (String l : LV) {
            if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                ret += "$c" + l + ":expand(ev(" + l + "," + s + ")),numer";
                ret += "$abs" + l + ":cabs(c" + l + "),numer";
                ret += "$arg" + l + ":carg(c" + l + "),numer";
                ret += "$re" + l + ":realpart(c" + l + "),numer";
                ret += "$im" + l + ":imagpart(c" + l + "),numer";
            } else {
                ret += "$c" + l + ":ratsimp(ev(" + l + "," + s + "))";
                ret += "$abs" + l + ":cAbs(c" + l + ")";
                ret += "$arg" + l + ":cArg(c" + l + ")";
                ret += "$re" + l + ":cRe(c" + l + ")";
                ret += "$im" + l + ":cIm(c" + l + ")";
            }
        }
        // ***********************************************************************
        // Ergebnisse Berechnen
        // ***********************************************************************
        // Bestimmung der Einträge für Q und Schleifennamen
        HashMap<String,boolean[]> parts = new HashMap<>();
        for (String l : LV) {
            if (l.length()>1) {
                String name = l.substring(1);
                if (l.startsWith("U")) {
                    boolean[] b = {true,false};
                    if (parts.containsKey(name)) b = parts.get(name);
                    b[0]=true;
                    parts.put(name, b);
                }
                if (l.startsWith("I")) {
                    boolean[] b = {false,true};
                    if (parts.containsKey(name)) b = parts.get(name);
                    b[1]=true;
                    parts.put(name, b);
                }
            }
        }
        // mit diesen Informationen die Ergebnisse für Phasen berechnen
        for (String name : parts.keySet()) {
            // Names starting with LL, KS or Br get no power values.
            if (!name.startsWith("LL") && !name.startsWith("KS") && !name.startsWith("Br")) {
                // When both voltage and current were solved for, the complex power is cS =
                // cU·conj(cI). Its magnitude is S, its angle argS, its real part P and its
                // imaginary part Q. A name made only of digits, such as "1", gets no Q variable.
                if (parts.get(name)[0] && parts.get(name)[1]) {
                    if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                        ret += "$cS" + name + ":expand(cU" + name + "*conjugate(cI" + name + ")),numer";
                        ret += "$S" + name + ":cabs(cS" + name + "),numer";
                        ret += "$argS" + name + ":carg(cS" + name + "),numer";
                        ret += "$P" + name + ":realpart(cS" + name + "),numer";
                        if (!name.matches("^\\d+$")) ret += "$Q" + name + ":imagpart(cS" + name + "),numer";
                    }
                    else {
                        ret += "$cS" + name + ":cU" + name + "*cConjugate(cI" + name + ")";
                        ret += "$S" + name + ":cAbs(cS" + name + ")";
                        ret += "$argS" + name + ":cArg(cS" + name + ")";
                        ret += "$P" + name + ":cRe(cS" + name + ")";
                        if (!name.matches("^\\d+$")) ret += "$Q" + name + ":cIm(cS" + name + ")";
                    }
                    continue;
                }
                // For names starting with Q, only one of the two quantities is an unknown, since
                // the case with both flags left through continue above. The other quantity is used
                // under its plain name U<name> or I<name>, not as its complex c-form.
                if (name.startsWith("Q")) {
                    if (parts.get(name)[0]) {
                        if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                            ret += "$cS" + name + ":expand(cU" + name + "*conjugate(I" + name + ")),numer";
                            ret += "$S" + name + ":cabs(cS" + name + "),numer";
                            ret += "$argS" + name + ":carg(cS" + name + "),numer";
                            ret += "$P" + name + ":realpart(cS" + name + "),numer";
                            ret += "$Q" + name + ":imagpart(cS" + name + "),numer";
                        }
                        else {
                            ret += "$cS" + name + ":cU" + name + "*cConjugate(I" + name + ")";
                            ret += "$S" + name + ":cAbs(cS" + name + ")";
                            ret += "$argS" + name + ":cArg(cS" + name + ")";
                            ret += "$P" + name + ":cRe(cS" + name + ")";
                            ret += "$Q" + name + ":cIm(cS" + name + ")";
                        }
                        continue;
                    } else if (parts.get(name)[1]) {
                        if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                            ret += "$cS" + name + ":expand(U" + name + "*conjugate(cI" + name + ")),numer";
                            ret += "$S" + name + ":cabs(cS" + name + "),numer";
                            ret += "$argS" + name + ":carg(cS" + name + "),numer";
                            ret += "$P" + name + ":realpart(cS" + name + "),numer";
                            ret += "$Q" + name + ":imagpart(cS" + name + "),numer";
                        }
                        else {
                            ret += "$cS" + name + ":U" + name + "*cConjugate(cI" + name + ")";
                            ret += "$S" + name + ":cAbs(cS" + name + ")";
                            ret += "$argS" + name + ":cArg(cS" + name + ")";
                            ret += "$P" + name + ":cRe(cS" + name + ")";
                            ret += "$Q" + name + ":cIm(cS" + name + ")";
                        }
                    }
                }
            }
        }
        // Q-Werte zusammenrechnen
        for (int i=0; i<dsElements.size(); i++) {
            String index="";
            if (i>0) index=""+(char)('a'+i-1);
            if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
                ret += "$cS" + index + ":cS1" + index + "+cS2" + index + "+cS3" + index + "+cSN" + index + ",numer";
                ret += "$S" + index + ":cabs(cS" + index + "),numer";
                ret += "$argS" + index + ":carg(cS" + index + "),numer";
                ret += "$P" + index + ":realpart(cS" + index + "),numer";
                if (!index.matches("^\\d+$")) ret += "$Q" + index + ":imagpart(cS" + index + "),numer";
            } else {
                ret += "$cS" + index + ":cS1" + index + "+cS2" + index + "+cS3" + index + "+cSN" + index;
                ret += "$S" + index + ":cAbs(cS" + index + ")";
                ret += "$argS" + index + ":cArg(cS" + index + ")";
                ret += "$P" + index + ":cRe(cS" + index + ")";
                if (!index.matches("^\\d+$")) ret += "$Q" + index + ":cIm(cS" + index + ")";
            }
        }

        // unit ergänzen
        // s
        if (pluginMaximaCalcMode.maxima && pluginMaximaCalcMode.preCalc) {
            ret += "$//unit(s)=s-1";
            //strom und spannungen
            ret += "$//unit(U*)=V";
            ret += "$//unit(I*)=A";
            // S-Werte und Phasenwinkel
            ret += "$//unit(cS*,S*)=VA";
            ret += "$//unit(argS*)=°";
            //P und Q-Werte
            ret += "$//unit(P*)=W";
            ret += "$//unit(Q*)=VAr";
            ret += "$//unit(cS*,S*)=VA";
            // komplexe Zahlen der Phasengrößen
            ret += "$//unit(cU*)=V";
            ret += "$//unit(absU*)=V";
            ret += "$//unit(argU*)=°";
            ret += "$//unit(reU*)=V";
            ret += "$//unit(imU*)=V";
            ret += "$//unit(cI*)=A";
            ret += "$//unit(absI*)=A";
            ret += "$//unit(argI*)=°";
            ret += "$//unit(reI*)=A";
            ret += "$//unit(imI*)=A";
        }
        return ret;
    }



    // ***************************************************************************************
    //
    //   Schaltungsdarstellung der Drehstromschaltung
    //
    // ***************************************************************************************

    @Override
    public String toString() {
        // Stages are joined with commas inside DSSchaltung(...). With no stages, the result is
        // just ")".
        String ret="";
        for (DSElement ds : dsElements) {
            String s = ds.toString();
            if (ret.length() == 0) ret = "DSSchaltung(" + s;
            else ret += ","+s;
        }
        ret += ")";
        return ret;
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        Sh=0; Sb=0;
        for (int i = 0; i < dsElements.size(); i++) {
            DSElement ds = dsElements.get(i);
            ds.calcS(printmode);
            Sh = Integer.max(Sh,ds.getSh());
            Sb += ds.getSb();
            if (paintI.get(i)) Sb+=1; // die Strompfeile brauchen 1 Spalte
            if (paintU.get(i)) Sb+=3; // dieser Spannungspfeil braucht 3 Spalten wegen l1 und l2
        }
    }

    @Override
    public void paintS(Graphics2D g, int x,int y, int M, SchaltungsPrintMode printmode, int w) {
        Font font = g.getFont();
        AwtText.HPOSITION hc = AwtText.HPOSITION.CENTER;
        AwtText.HPOSITION hl = AwtText.HPOSITION.LEFT;
        AwtText.HPOSITION hr = AwtText.HPOSITION.RIGHT;
        AwtText.VPOSITION vc = AwtText.VPOSITION.CENTER;
        AwtText.VPOSITION vb = AwtText.VPOSITION.BOTTOM;
        AwtText.VPOSITION vt = AwtText.VPOSITION.TOP;

        x=M/2; y=M/2;
        boolean vierleiter=false;
        // A single four-wire stage switches the whole drawing to four conductors, so the neutral
        // line and its arrows appear at every stage.
        for (DSElement ds : dsElements) if (ds.isVierleiter()) vierleiter=true;
        printmode = printmode.setVierleiter(vierleiter).setSh(Sh);
        for (int i = 0; i < dsElements.size(); i++) {
            printmode = printmode.setIndex(i);
            g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
            DSElement ds = dsElements.get(i);
            SchaltungsPrintMode.POSITION position = SchaltungsPrintMode.POSITION.MITTE;
            if (i == 0) position = SchaltungsPrintMode.POSITION.LINKS;
            if (i == dsElements.size() - 1) position = SchaltungsPrintMode.POSITION.RECHTS;
            ds.setSh(Sh);
            // A right-end stage that still has an arrow block after it is drawn in the middle form
            // instead of the right-end form.
            if (position== SchaltungsPrintMode.POSITION.RECHTS && (paintI.get(i) || paintU.get(i))) position= SchaltungsPrintMode.POSITION.MITTE;
            ds.paintS(g, x,y, M,printmode.setPosition(position),w);
            x+=ds.Sb*M;
            if (paintI.get(i)) {
                // Stromrichtung in rot eintragen
                int xb=1;
                // Font umstellen
                g.setFont(new Font(font.getFamily(), font.getStyle(), M * 4 / 10));
                // Ströme eintragen
                for (int j=0; j<(printmode.vierleiter ? 4 : 3); j++) {
                    String index = ""+(j<3 ? j+1 : "N");
                    if (i>0)  index += ""+(char)('a'+i-1);
                    // Leitungen eintragen
                    g.setColor(Color.black);
                    int yj = y+j*M/2;
                    g.drawLine(x,yj,x+xb*M, yj);
                    // Strompfeil eintragen
                    g.setColor(Color.red);
                    GO.drawArrow(g, x, yj, x+M*3/4,yj,"","",0.0,false);
                    // Strombezeichner
                    String t = "I_{"+index+"}";
                    AwtText.printTextRotate(g,x+M*3/4, yj-M*0.02, 0.0, 0.0, M*0.35, t, hc, vb, UIunderline, null, true);
                }
                x+=xb*M;
            }
            if (paintU.get(i)) {
                // Spannungsrichtung in blau eintragen
                int xb=3;
                // Font umstellen
                g.setFont(new Font(font.getFamily(), font.getStyle(), M * 4 / 10));
                // Spannungen eintragen
                for (int j=0; j<(printmode.vierleiter ? 4 : 3); j++) {
                    String index = ""+(j<3 ? j+1 : "N");
                    if (i>0)  index += ""+(char)('a'+i-1);
                    g.setColor(Color.black);
                    int yj = y+j*M/2;
                    // Phase voltage arrows are staggered M/2 apart: conductor 0 at x+M/2 up to the
                    // neutral at x+2M.
                    int xj = x+(j+1)*M/2;
                    // Leitungen eintragen
                    if (j==1) {
                        g.drawLine(x,yj,x+xb*M, yj);
                        g.setColor(Color.lightGray);
                        g.drawLine(x+(xb-1)*M+M/10,yj,x+xb*M-M/8, yj);
                    }
                    else {
                        g.setColor(Color.black);
                        g.drawLine(x,yj,x+xb*M, yj);
                    }
                    // Phasenspannungspfeile eintragen
                    g.setColor(Color.blue);
                    // Each phase voltage arrow runs from just below its conductor down to the
                    // reference line at row Sh-1.
                    GO.drawArrow(g, xj, yj+M/6, xj, y+(Sh-1)*M,"","",-90.0,false);
                    // Phasenspannungsbezeichner, um 90° gedreht
                    String t = "U_{"+index+"}";
                    AwtText.printTextRotate(g,xj, y+(Sh-1)*M/2, -Math.PI/2, 0.0, M*0.35, t, hc, vb, UIunderline, null, true);
                }
                // Liniensymbol für Spannung zeichnen
                g.setColor(Color.black);
                // The reference line lies half a grid unit below row Sh-1. Its hatching is made of
                // diagonal strokes every M/4 along the block.
                int yk = y+(Sh-1)*M+M/2;
                g.drawLine(x,yk,x+xb*M, yk);
                for (int j=x; j<=x+xb*M-M/5;j+=M/4) {
                    g.drawLine(j,yk+M/4,j+M/4,yk);
                }
                // Außenleiterspannungspfeile eintragen
                g.setColor(Color.blue);
                // Line-to-line arrows: 1→2 and 2→3 at x+2M between neighbouring conductors, and
                // 3→1 at x+3M running from conductor 3 back up to conductor 1.
                int xj = x+2*M;
                GO.drawArrow(g, xj, y+M/10, xj, y+4*M/10,"","",M/5,M/10,-90.0,false);
                GO.drawArrow(g, xj, y+6*M/10, xj, y+9*M/10,"","",M/5,M/10,-90.0,false);
                GO.drawArrow(g, xj+M, y+9*M/10, xj+M, y+M/10,"","",M/5,M/10,-90.0,false);
                // Außenleiterspannungsbezeichner
                String t = "U_{12"+(i>0 ? ""+(char)('a'+i-1) : "")+"}";
                AwtText.printTextRotate(g,xj-0.1*M, y+M*0.25, 0.0, 0.0, M*0.35, t, hr, vc, UIunderline, null, true);
                t = "U_{23"+(i>0 ? ""+(char)('a'+i-1) : "")+"}";
                AwtText.printTextRotate(g,xj-0.1*M, y+M*0.75, 0.0, 0.0, M*0.35, t, hr, vc, UIunderline, null, true);
                t = "U_{31"+(i>0 ? ""+(char)('a'+i-1) : "")+"}";
                AwtText.printTextRotate(g,xj+M-0.1*M, y+M*0.5, 0.0, 0.0, M*0.35, t, hr, vc, UIunderline, null, true);
                x+=xb*M;
            }
        }
        // The caller's font is restored, since the loop changed the font size several times.
        g.setFont(font);
    }

    @Override
    public Zweipol getZweipol(String name) {
        // Returns the first match, searching the stages in order. Returns null if no stage knows
        // the name.
        for (int i = 0; i < dsElements.size(); i++) {
            DSElement ds = dsElements.get(i);
            Zweipol zy = ds.getZweipol(name);
            if (zy!=null) return zy;
        }
        return null;
    }

    @Override
    public void setSchaltungsParameter(String[] params) {
        paintU = new Vector<>();
        paintI = new Vector<>();
        for (int i = 0; i < dsElements.size() || i == 0; i++) {
            paintU.add(false);
            paintI.add(false);
        }
        for (int i=1; i<params.length; i++) {
            String param = params[i].trim();
            String [] werte = param.split(",");
            for (String wert :  werte) {
                wert = wert.trim();
                // Any value with text on both sides of a colon is handled here as a rename, even
                // when it starts with U or I. A value with more than one colon splits into more
                // than two parts and is ignored.
                if (wert.matches("^.+:.+$")) {
                    // Namensänderung, Umbenennen der bestehenden Namen
                    String[] pair = wert.split(":");
                    if (pair.length == 2) {
                        if (pair[0].length()>0 && pair[1].length()>0) {
                            // A left name ending in a digit renames one component. Any other left
                            // name is treated as a prefix: every component whose name starts with
                            // it gets the new prefix, so X:Y turns X1 into Y1.
                            if (pair[0].matches("^.*\\d+$")) {
                                Zweipol zx = getZweipol(pair[0]);
                                if (zx != null) zx.setName(pair[1]);
                            } else {
                                // hier wird eine ganze Phase, eine ganze Wicklung umbenannt
                                for (Zweipol zp : getBauteilListe()) {
                                    if (zp.getName().startsWith(pair[0])) {
                                        zp.setName( pair[1] + zp.getName().substring(pair[0].length()));                                    }
                                }
                            }
                        }
                    }
                } else if (wert.startsWith("U") || wert.startsWith("I")) {
                    // Änderung der Pfeile und Namen
                    Pattern p = Zweipol.ZPrenamePattern;
                    Matcher m;
                    if ((m = p.matcher(wert)).find()) {
                        String namealt = m.group("alt");
                        String nameneu = m.group("neu");
                        String pars = m.group("par");
                        if (pars == null) pars = "";
                        // Arrow options in the parameter text: ? hides the name, _ underlines, !
                        // prints the value, / sets ZDflip and - hides the arrow.
                        Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                        if (pars.contains("?")) show.printname = false;
                        if (pars.contains("_")) show.underline = true;
                        if (pars.contains("!")) show.printwert = true;
                        if (pars.contains("/")) show.ZDflip = true;
                        if (pars.contains("-")) show.printPfeil = false;
                        // spezielle Namen für den Eingang einsetzen, Zp und ZpRed anpassen
                        if (namealt.equals("e")) {
                            if (wert.startsWith("U")) {
                                PaintUePfeil = show;
                                alternativNameUe = nameneu;
                                Zp.alternativNameU = nameneu;
                                Zp.PaintUPfeil = show;
                                ZpRed.alternativNameU = nameneu;
                                ZpRed.PaintUPfeil = show;
                            }
                            if (wert.startsWith("I")) {
                                PaintIePfeil = show;
                                alternativNameIe = nameneu;
                                Zp.alternativNameI = nameneu;
                                Zp.PaintIPfeil = show;
                                Zp.PrintI = true;
                                ZpRed.alternativNameI = nameneu;
                                ZpRed.PaintIPfeil = show;
                                ZpRed.PrintI = true;
                            }
                        } else if (namealt.equals("a")) { // spezielle Namen für den Ausgang einsetzen
                            if (wert.startsWith("U")) {
                                PaintUaPfeil = show;
                                alternativNameUa = nameneu;
                            }
                            // ina gibts nicht in der DS-Schaltung
                        } else {
                            // Other names are applied both to the component in the stages and to
                            // the component of the same name in ZpRed, if ZpRed exists and
                            // contains it.
                            Zweipol zx = getZweipol(namealt);
                            Zweipol zxRed = null;
                            if (ZpRed != null) zxRed = ZpRed.getZweipol(namealt);
                            // namen einsetzen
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
                    } else {
                        // Pfeiländerung ohne Umbenennung
                        p = Zweipol.ZPnamePatternDS;
                        if ((m = p.matcher(wert)).find()) {
                            String nam = m.group("name");
                            String pars = m.group("par");
                            Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                            if (pars.contains("?")) show.printname = false;
                            if (pars.contains("_")) show.underline = true;
                            if (pars.contains("!")) show.printwert = true;
                            if (pars.contains("/")) show.ZDflip = true;
                            if (pars.contains("-")) show.printPfeil = false;
                            Zweipol zx = getZweipol(nam);
                            if (zx != null) {
                                if (wert.startsWith("U")) zx.PaintUPfeil = show;
                                if (wert.startsWith("I")) zx.PaintIPfeil = show;
                            } else if (nam.length() == 0) { // UI für gesamtschaltung
                                if (wert.startsWith("U")) paintU.set(0, true);
                                if (wert.startsWith("I")) paintI.set(0, true);
                            } else if (nam.length() == 1) { // $2b, $1a usw das sind punkte oder knoten eines Zweiges
                                char c = nam.charAt(0);
                                int ci = c - 'a' + 1;
                                if (ci > 0 && ci < paintU.size()) {
                                    if (wert.startsWith("U")) paintU.set(ci, true);
                                    if (wert.startsWith("I")) paintI.set(ci, true);
                                }
                            }
                        }
                    }
                } else if (wert.equals("u")) {
                    // UIunderline is passed to every arrow label drawn in paintS.
                    UIunderline = true;
                }
            }
        }
    }

    @Override
    public String getAngabe(String params) {
        String ret="";
        String komma="";
        for (Zweipol zx : getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    switch (zx.getType()) {
                        case R -> {
                            if (!zo.isGesucht()) ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                            komma=KOMMA;
                        }
                        case C -> {
                            if (!zo.isGesucht()) ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                            komma=KOMMA;
                        }
                        case L -> {
                            if (!zo.isGesucht()) ret += komma + "$" +zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
                            komma=KOMMA;
                        }
                        case UQ -> {
                            if (!zo.isGesucht()) ret += komma + "$U_{"+zo.getName() + "}={U" + zx.getName() + "}$";
                            komma=KOMMA;
                        }
                        case IQ -> {
                            if (!zo.isGesucht()) ret += komma + "$I_{"+zo.getName() + "}={I" + zx.getName() + "}$";
                            komma=KOMMA;
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode) {
        // A phasor diagram is only drawn when the circuit is a two-terminal network, using ZpRed.
        // The two four-terminal cases draw nothing.
        if (isZweipol()) ZpRed.paintZeigerdiagramm(g,x,y,MU,MI,text,mode);
        else if (isVierpol()) ;
        else if (isVierpolAbgeschlossen()) ;
    }

    /**
     * Both visibility methods have empty bodies and do not change the map they are given.
     */
    @Override
    public void ZeigerdiagrammSichtbarkeit(HashMap<String, String> sicht) {
    }

    public void ZeigerdiagrammSetSichtbarkeit(HashMap<String, String> sicht) {
    }


}
