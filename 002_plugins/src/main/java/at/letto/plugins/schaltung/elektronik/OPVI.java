/*
 * Models an inverting amplifier built from an ideal operational amplifier, with Z.get(0) as input
 * resistor and Z.get(1) as feedback resistor. calcConnectors stores the incoming connector and
 * returns one carrying the single output signal a. calcConnectorsS sets the grid rows that paintS
 * reads, so paintS needs both calls first. The Maxima equations tie the two resistors to the input
 * and output voltages.
 */
package at.letto.plugins.schaltung.elektronik;

import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * invertierende OPV-Schaltung OPVI(R1,R2) mit idealem Operationsverstärker:
 * R1 vom Eingang zum invertierenden Eingang, R2 vom Ausgang zurück, nichtinvertierender Eingang an GND
 */
public class OPVI extends ELElement {

    /**
     * The grid is fixed at 8 by 5 units, and calcS restores these values after the superclass
     * calculation.
     */
    public OPVI() { Sb = 8; Sh = 5; }

    @Override
    public String getParserString() {
        return parserElement != null ? parserElement.toString() : getClass().getSimpleName();
    }

    @Override
    public ELConnector calcConnectors(ELConnector connector) {
        // Without an incoming connector the element starts its own input signal e.
        if (connector == null) {
            connector = new ELConnector();
            connector.signal.add(new Connector("e", 0, 0, true, true));
        }
        in = connector;
        for (Connector c : in.signal) c.used = true;
        in.Upos.used = true;
        in.Uneg.used = true;
        // The output starts as a clone of the input and then gets a fresh signal list holding only
        // a.
        out = in.clone();
        out.signal = new Vector<>();
        out.signal.add(new Connector("a", 0, 0, true, true));
        return out;
    }

    /** Zeile des invertierenden Eingangs relativ zum Beginn des Elementblocks */
    protected double zeileMinus() { return 2.5; }
    /** Zeile des Signaleingangs relativ zum Beginn des Elementblocks */
    protected double zeileEingang() { return 2.5; }

    @Override
    public void calcConnectorsS(SchaltungsPrintMode mode, int pos) {
        if (mode.position == SchaltungsPrintMode.POSITION.LINKS)
            for (Connector c : in.signal) c.position = pos + zeileEingang();
        for (Connector c : out.signal) c.position = pos + zeileMinus();
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) { super.calcS(printmode); Sb = 8; Sh = 5; }

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        int yin = (int) (in.signal.get(0).position * M);
        y1 = (int) (out.signal.get(0).position * M);
        // With M = 40 and x = 0, x2 = 140 is the amplifier's input side and x3 = 320 the right
        // edge. xr = 140 - 20 - 120 = 0, so R1, which is 3M wide, spans 0 to 120.
        x1 = x; x2 = x + 7 * M / 2; x3 = x + Sb * M;
        // Ground is the circuit's visible GND row if there is one, otherwise 3M below the output
        // row.
        int ygnd = circuit != null && circuit.connector.gnd.view ? (int) (circuit.connector.gnd.position * M) : y1 + 3 * M;
        int xr = x2 - M / 2 - 3 * M;
        g.drawLine(x, yin, x, y1 + (zeileEingang() == zeileMinus() ? 0 : 2 * M));
        paintEingang(g, x, xr, M, mode, w, ygnd);
        // Rückkopplung über R2 vom Ausgang zum invertierenden Eingang
        int yr = y1 - 3 * M / 2, xk = x2 - M / 4;
        g.drawLine(xk, y1, xk, yr);
        // This centres R2 between the feedback node xk and x3: with M = 40, xk = 130 and R2 spans
        // 165 to 285.
        int xr2 = (xk + x3) / 2 - 3 * M / 2;
        g.drawLine(xk, yr, xr2, yr);
        Schaltung.paintZp(Z.get(1), g, xr2, yr, 0, M, mode);
        g.drawLine(xr2 + 3 * M, yr, x3, yr);
        g.drawLine(x3, yr, x3, y1);
        point(g, xk, y1, M);
        drawOPV(g, M);
    }

    /** Eingangsteil: R1 in Serie zum invertierenden Eingang, nichtinvertierender Eingang an Masse */
    protected void paintEingang(Graphics2D g, int x, int xr, int M, SchaltungsPrintMode mode, int w, int ygnd) {
        g.drawLine(x, y1, xr, y1);
        Schaltung.paintZp(Z.get(0), g, xr, y1, 0, M, mode);
        g.drawLine(xr + 3 * M, y1, x2, y1);
        // The non-inverting input sits 2M below the inverting one and is led M/2 to the left, then
        // down to ground.
        g.drawLine(x2, y1 + 2 * M, x2 - M / 2, y1 + 2 * M);
        g.drawLine(x2 - M / 2, y1 + 2 * M, x2 - M / 2, ygnd);
        point(g, x2 - M / 2, ygnd, M);
    }

    /** Gleichungen des idealen OPV: virtuelle Masse am invertierenden Eingang */
    @Override
    public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, GSMODE gsmode) {
        Vector<String> ret = new Vector<>();
        for (Zweipol zx : Z) ret.addAll(zx.getMaximaGSVect(gsmode));
        String p = gsmode.prefix(), ue = p + "U" + in.signal.get(0).name, ie = p + "I" + in.signal.get(0).name;
        String ua = p + "U" + out.signal.get(0).name;
        Zweipol r1 = Z.get(0), r2 = Z.get(1);
        // Virtual ground holds the inverting input at 0 V, so R1 carries the input voltage and R2
        // the negated output voltage. No current enters the ideal input, so R1 and R2 carry equal
        // currents, which also equal the input current.
        ret.add(r1.getUName(gsmode) + "=" + ue);
        ret.add(r2.getUName(gsmode) + "=-" + ua);
        ret.add(r1.getIName(gsmode) + "=" + r2.getIName(gsmode));
        ret.add(ie + "=" + r1.getIName(gsmode));
        return ret;
    }

    @Override
    public Vector<String> getLoesungsVektor(SchaltungsPrintMode mode, GSMODE gsmode) {
        Vector<String> ret = new Vector<>();
        // Only the resistor unknowns are listed; the signal voltages and currents named in the
        // equations are not added.
        for (Zweipol zx : Z) ret.addAll(zx.getLoesungsVektor(gsmode, ""));
        return ret;
    }
}
