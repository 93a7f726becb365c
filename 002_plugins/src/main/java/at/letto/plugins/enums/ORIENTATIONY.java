package at.letto.plugins.enums;

/**
 * vertikale Ausrichtung eines Textes am Bezugspunkt
 */
public enum ORIENTATIONY {
    /**
     * PlotFunctionDrawing draws text with BOTTOM.
     */
    TOP, CENTER, BOTTOM
}
