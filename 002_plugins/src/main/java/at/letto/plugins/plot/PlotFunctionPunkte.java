/*
 * Wraps a fixed list of two-dimensional points as a plot function whose x values sit in the first
 * column of a two-column CalcMatrix and whose y values sit in the second. The constructor accepts
 * such a matrix, or a two-component vector that becomes a one-row matrix; anything else throws.
 * setAchsen reuses a matching axis from the shared list or creates one sized to the point range,
 * and records the unit it found. calcEinheit then copies the stored units onto xAchse and yAchse,
 * so it needs setAchsen to have run first. getConstants reports the free variables left in the
 * points once the axis variables and the math constants are removed.
 */
package at.letto.plugins.plot;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.Vector;

/**
 * Plotfunktion fuer eine Liste von zweidimensionalen Punkten
 */
public class PlotFunctionPunkte extends PlotFunction {

    public static enum POINTMODE { LINE, POINT, LINEPOINT, ORT, VECT }

    public final String varx;
    public final String vary;

    public Einheit xEinheit = Einheit.EINS;
    public Einheit yEinheit = Einheit.EINS;
    public Einheit funcEinheit = Einheit.EINS;

    public POINTMODE polyline = POINTMODE.LINE;

    public CalcMatrix punkte;
    public double x[];
    public double y[];
    
    
    public PlotFunctionPunkte(String name, String varx, String vary, CalcErgebnis punkte) {
        if(punkte instanceof CalcVector && ((CalcVector) punkte).getDimension()==2)
            this.punkte=new CalcMatrix(new CalcErgebnis[][] {{ ((CalcVector)punkte).get(0),((CalcVector)punkte).get(1)}});
        else if(punkte instanceof CalcVector && ((CalcVector) punkte).getDimension()==2)
            this.punkte=new CalcMatrix(new CalcErgebnis[][] {{ ((CalcVector)punkte).get(0),((CalcVector)punkte).get(1)}});
        else if(punkte instanceof CalcMatrix && ((CalcMatrix)punkte).getSpalten()==2) 
            this.punkte=(CalcMatrix)punkte;
        else if (punkte instanceof CalcMatrix && ((CalcMatrix)punkte).getSpalten()==2) 
            this.punkte=(CalcMatrix) punkte.optimize(new VarHash(),new CalcParams(ZielEinheit.OPTMODE.NONE,CALCMODE.MAXIMA));
        else
            throw new RuntimeException("Plotfunktion für Punkte kann nicht erzeugt werden!");
        
        this.name=name;
        this.varx=varx;
        this.vary=vary;
        
        if(this.punkte.getSpalten()!=2)
            throw new RuntimeException("Punkte können nicht verarbeitet werden!");       
    }

    /**
     * Optimizes the vector numerically before delegating. A two-component result becomes a single
     * point, and any other shape makes the general constructor throw.
     */
    public PlotFunctionPunkte(String name, String varx, String vary, CalcVector punkte) {
        this(name,varx,vary,punkte.optimize(new VarHash(),new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CALCMODE.MAXIMA)));
    }

    @Override
    public Vector<String> getConstants() {
        // The result is the set of variable names found in the point matrix, without varx, vary
        // and every name from the MATH constant table.
        Vector<String> ret=punkte.varsVector();
        ret.remove(varx);
        ret.remove(vary);
        for(String c:Calculate.getConstants(Calculate.CONST.MATH).keySet()) {
            ret.remove(c);
        }

        return ret;
    }

    @Override
    public void setAchsen(Vector<Achse> achsen, int width, int height) {
        // The loop has no break, so if several horizontal axes use varx, the last one in the list
        // wins. When an axis is found, xEinheit is left unchanged.
        boolean found=false;
        for(int i=0;i<achsen.size();i++) {
            Achse a = achsen.get(i);
            if(a.getVar().equals(varx) && a.orientierung== Achse.ORIENTIERUNG.HORIZONTAL) {
                xAchse = a;
                found = true;
            }
        }
        if(!found) {
            double max=10.0;
            double min=-10.0;
            Einheit e = Einheit.EINS;
            // Any exception while reading the points leaves the default range of -10 to 10 and the
            // unit EINS.
            try {
                // With zero rows both extremes are null, so the default range is kept.
                if (getMinX() != null && getMaxX() != null) {
                    min=getMinX(); max=getMaxX();
                    // Widens the range by 10 percent on each side, but max uses the already
                    // lowered min: x from 0 to 10 gives min -1 and max 10 + 11*0.1 = 11.1.
                    min -= (max - min) * 0.1;
                    max += (max - min) * 0.1;
                    e = getEinheitX();
                }
            } catch (Exception ex) {
            }
            // The new axis is appended to the shared list, so later functions with the same
            // variable find and reuse it.
            xAchse=Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL, width, min, max, Achse.SKALA.LINEAR, this.varx, e);
            achsen.add(xAchse);
            xEinheit=e;
        }

        found=false;
        for(int i=0;i<achsen.size();i++) {
            Achse a = achsen.get(i);
            if(a.getVar().equals(vary) && a.orientierung== Achse.ORIENTIERUNG.VERTIKAL) {
                yAchse = a;
                found = true;
            }
        }
        if(!found) {
            double max=10.0;
            double min=-10.0;
            Einheit e = Einheit.EINS;
            try {
                if (getMinY() != null && getMaxY() != null) {
                    min = getMinY(); max = getMaxY();
                    min -= (max - min) * 0.1;
                    max += (max - min) * 0.1;
                    e = getEinheitY();
                }
            } catch(Exception ex) {}
            // Unlike the horizontal call, this one passes max before min.
            yAchse=Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL, height, max, min, Achse.SKALA.LINEAR , this.vary, e);
            yEinheit=e;
            achsen.add(yAchse);
        }
    }

    /**
     * Returns the smallest x value, or null when there are no rows.
     */
    private Double getMinX() {
        Double min=null;
        for(int i=0;i<punkte.getZeilen();i++) {
            if(punkte.getSpalten()==2) {
                double w = punkte.get(i,0).toDouble();
                if(min==null)
                    min=w;
                else if(w<min)
                    min=w;
            }
        }
        return min;
    }
    private Double getMaxX() {
        Double max=null;
        for(int i=0;i<punkte.getZeilen();i++) {
            if(punkte.getSpalten()==2) {
                double w = punkte.get(i,0).toDouble();
                if(max==null)
                    max=w;
                else if(w>max)
                    max=w;
            }
        }
        return max;
    }

    /**
     * The first CalcDoubleEinheit cell in the x column decides the unit: its original unit if set,
     * otherwise the optimized calculation unit. If no cell carries a unit, the result is EINS.
     */
    private Einheit getEinheitX() {
        Einheit e= Einheit.EINS;
        for (int i = 0; i < punkte.getZeilen(); i++) {
            if (punkte.getSpalten() == 2) {
                CalcErgebnis w = punkte.get(i, 0);
                if (w instanceof CalcDoubleEinheit) {
                    if (w.originalEinheit() != null)
                        return w.originalEinheit();
                    return w.rechenEinheit().getOptEinheit();
                }
            }
        }
        return e;
    }

    /**
     * Same as the x versions, but reads column 1; getMaxY and getEinheitY mirror getMaxX and
     * getEinheitX.
     */
    private Double getMinY() {
        Double min=null;
        for(int i=0;i<punkte.getZeilen();i++) {
            if(punkte.getSpalten()==2) {
                double w = punkte.get(i,1).toDouble();
                if(min==null)
                    min=w;
                else if(w<min)
                    min=w;
            }
        }
        return min;
    }
    private Double getMaxY() {
        Double max=null;
        for(int i=0;i<punkte.getZeilen();i++) {
            if(punkte.getSpalten()==2) {
                double w = punkte.get(i,1).toDouble();
                if(max==null)
                    max=w;
                else if(w>max)
                    max=w;
            }
        }
        return max;
    }

    private Einheit getEinheitY() {
        Einheit e= Einheit.EINS;
        for (int i = 0; i < punkte.getZeilen(); i++) {
            if (punkte.getSpalten() == 2) {
                CalcErgebnis w = punkte.get(i, 1);
                if (w instanceof CalcDoubleEinheit) {
                    if (w.originalEinheit() != null)
                        return w.originalEinheit();
                    return w.rechenEinheit().getOptEinheit();
                }
            }
        }
        return e;
    }

    @Override
    public String toString() {
        // Name "f" with variables x and y gives "f(x,y):" followed by the matrix text.
        return name+"("+varx+","+vary+"):"+punkte;
    }

    @Override
    public void setParameterEinheit(String var, Einheit e) {
        // The two checks are independent, so if varx and vary are equal, both units are set.
        if(var.equals(varx))
            xEinheit=e;
        if(var.equals(vary))
            yEinheit=e;
    }

    @Override
    public void setWerteAnzahl(int n, String var) {
    }

    @Override
    public void calcEinheit(VarHash vars) {
        yAchse.setEinheit(yEinheit);
        xAchse.setEinheit(xEinheit);
    }

}
