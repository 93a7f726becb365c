package at.letto.plugins.enums;

/**
 * horizontale Ausrichtung eines Textes am Bezugspunkt
 */
public enum ORIENTATIONX {
    /**
     * PlotFunctionDrawing draws text with LEFT.
     */
    LEFT, CENTER, RIGHT
}
