package at.letto.math.enums;

/** Kind of a calculation result, as carried in a CalcErgebnisDto. */
public enum CALCERGEBNISTYPE {
    /**
     * The order sets ordinals and compareTo; appending keeps existing ordinals.
     */
    LONG, DOUBLE, DOUBLEEINHEIT, COMPLEX, COMPLEXEINHEIT, RATIONAL, BOOLEAN, STRING, VECTOR, MATRIX, SYMBOL, ERROR
}
