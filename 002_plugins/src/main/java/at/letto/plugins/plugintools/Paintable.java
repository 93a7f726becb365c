package at.letto.plugins.plugintools;

import java.awt.Graphics2D;

/**
 * paint draws with the alignment set by preparePaint, so preparePaint runs before paint; getWidth
 * and getHeight count from the corner point.
 */
public interface Paintable {
    /**
     * es werden die Paintobjekte anschliessend gezeichnet
     * die Koordinaten werden gemaess preparePaint gleich ausgerichtet
     */
    void paint(Graphics2D g);

    /**
     * hier werden die Parameter gesetzt, welche das Paintobjekt berechnen sollen
     */
    void preparePaint(Graphics2D g, PaintParam param);

    /**
     * hier wird normiert gezeichnet und daraus anschliessend die Groesse gesetzt
     */
    void calcSize(PaintParam param);
    
    /**
     * liefert die Breite des Paintobjektes ab Eckpunkt
     */
    int getWidth();

    /**
     * liefert die Hoehe des Paintobjektes ab Eckpunkt
     */
    int getHeight();
}
