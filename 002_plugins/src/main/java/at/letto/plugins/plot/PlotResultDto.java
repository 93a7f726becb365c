/*
 * Carries a plot answer made of points plus multiple-choice lists. Each point keeps both a screen
 * position and a coordinate position. pointsCalcErgebnis turns only the coordinate positions into
 * an n-by-2 CalcMatrix of numbers for further calculation.
 */
package at.letto.plugins.plot;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;

import java.util.ArrayList;

public class PlotResultDto {
    private ArrayList<Point> points = new ArrayList<>();
    private ArrayList<Integer> mc = new ArrayList<>();
    private ArrayList<PlotMCDto.MCitem> mcitems = new ArrayList<>();


    /**
     * Each row holds the x and y coordinate of one point, in list order, and the screen values are
     * ignored. For example, a point with mx 120, my 40, x 1.5 and y -2 becomes the row [1.5, -2].
     * An empty list gives a matrix with zero rows.
     */
    public CalcMatrix pointsCalcErgebnis() {
        CalcErgebnis[][] ret = new CalcErgebnis[points.size()][2];
        int i=0;
        for(PlotResultDto.Point p: points) {
            ret[i][0]=new CalcDouble(points.get(i).x);
            ret[i][1]=new CalcDouble(points.get(i).y);
            i++;
        }
        return new CalcMatrix(ret);
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public ArrayList<Integer> getMc() {
        return mc;
    }

    public ArrayList<PlotMCDto.MCitem> getMcitems() {
        return mcitems;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public void setMc(ArrayList<Integer> mc) {
        this.mc = mc;
    }

    public void setMcitems(ArrayList<PlotMCDto.MCitem> mcitems) {
        this.mcitems = mcitems;
    }

    public PlotResultDto() {

    }

    /**
     * Keeps the three given lists without copying them. If points is null, pointsCalcErgebnis
     * fails.
     */
    public PlotResultDto(ArrayList<Point> points, ArrayList<Integer> mc, ArrayList<PlotMCDto.MCitem> mcitems) {
        this.points = points;
        this.mc = mc;
        this.mcitems = mcitems;
    }

    public static class Point {
        // Bildschirmposition
        private double mx;
        private double my;
        // Koordinatenposition
        private double x;
        private double y;

        // ------------------------------ Getter und Setter ------------------------
        public double getMx() {
            return mx;
        }

        public double getMy() {
            return my;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public void setMx(double mx) {
            this.mx = mx;
        }

        public void setMy(double my) {
            this.my = my;
        }

        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
        }

        // ------------------------------ Konstruktoren ---------------------------
        public Point() {

        }

        /**
         * The argument order is screen position first, then coordinate position.
         */
        public Point(double mx, double my, double x, double y) {
            this.mx = mx;
            this.my = my;
            this.x = x;
            this.y = y;
        }
    }
}
