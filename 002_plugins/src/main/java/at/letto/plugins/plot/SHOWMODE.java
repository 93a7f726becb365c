/*
 * Flags which parts of a value to show: X, Y, or the angle through showARG. NONE is false in all
 * three methods, and ALL is the only constant true in all three.
 */
package at.letto.plugins.plot;

/**
 * Examples: BETRAGX shows X and Y but no angle, and BW shows Y and the angle but not X.
 */
public enum SHOWMODE { NONE, X, Y, ALL, BETRAG, BETRAGX, WINKEL, WINKELX, BW;
    public boolean showX() {
        switch(this) {
            case X:
            case BETRAGX:
            case WINKELX:
            case ALL: return true;
            default: return false;
        }
    }
    public boolean showY() {
        switch(this) {
            case BETRAGX:
            case ALL:
            case Y:
            case BETRAG:
            case BW:
                return true;
            default: return false;
        }
    }
    public boolean showARG() {
        switch(this) {
            case WINKELX:
            case ALL:
            case BW:
            case WINKEL:
                return true;
            default: return false;
        }
    }
}
