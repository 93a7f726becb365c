package at.letto.math.calculate;

/** gemeinsamer Formelrechner mit dem Zwischenspeicher der geparsten Formeln */
public class ParserCache {

    /**
     * One instance shared by every caller, so all callers use the same cache.
     */
    private static final Calculate CACHE = new Calculate();

    public static Calculate getCache() { return CACHE; }
}
