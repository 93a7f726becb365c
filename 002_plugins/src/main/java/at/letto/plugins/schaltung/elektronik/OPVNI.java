package at.letto.plugins.schaltung.elektronik;

import at.letto.plugins.schaltung.SchaltungsPrintMode;
import at.letto.plugins.schaltung.elektrotechnik.Schaltung;
import at.letto.plugins.schaltung.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * nichtinvertierende OPV-Schaltung OPVNI(R1,R2) mit idealem Operationsverstärker:
 * Signal am nichtinvertierenden Eingang, R1 vom invertierenden Eingang nach GND, R2 vom Ausgang zurück
 */
public class OPVNI extends OPVI {

    /**
     * The signal enters 2 rows below the inverting input, on the non-inverting input line (4.5 -
     * 2.5 = 2).
     */
    @Override
    protected double zeileEingang() { return 4.5; }

    @Override
    protected void paintEingang(Graphics2D g, int x, int xr, int M, SchaltungsPrintMode mode, int w, int ygnd) {
        g.drawLine(x, y1 + 2 * M, x2, y1 + 2 * M);
        Schaltung.paintZp(Z.get(0), g, xr, y1, 0, M, mode);
        g.drawLine(xr + 3 * M, y1, x2, y1);
        // The left end of R1 goes to a ground symbol instead of the signal input.
        g.drawLine(xr, y1, xr, y1 + M / 2);
        g.drawLine(xr - M / 3, y1 + M / 2, xr + M / 3, y1 + M / 2);
    }

    /** Gleichungen des idealen OPV: beide Eingänge auf gleichem Potential, kein Eingangsstrom */
    @Override
    public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, GSMODE gsmode) {
        Vector<String> ret = new Vector<>();
        for (Zweipol zx : Z) ret.addAll(zx.getMaximaGSVect(gsmode));
        String p = gsmode.prefix(), ue = p + "U" + in.signal.get(0).name, ie = p + "I" + in.signal.get(0).name;
        String ua = p + "U" + out.signal.get(0).name;
        Zweipol r1 = Z.get(0), r2 = Z.get(1);
        // Both inputs are at the same potential, so R1, which runs from the inverting input to
        // ground, sees ue.
        ret.add(r1.getUName(gsmode) + "=" + ue);
        // R2 runs from the output to the inverting input, which sits at ue.
        ret.add(r2.getUName(gsmode) + "=" + ua + "-" + ue);
        ret.add(r1.getIName(gsmode) + "=" + r2.getIName(gsmode));
        // The ideal non-inverting input draws no current.
        ret.add(ie + "=0");
        return ret;
    }
}
