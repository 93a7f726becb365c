/*
 * Six plot-mode constants; FUNCTION has ordinal 0 and ORTSKURVE comes last.
 */
package at.letto.plugins.plot;

public enum PLOTMODE { FUNCTION, FUNCTIONY, BODE, BODEABS, BODEARG,ORTSKURVE};
