package at.letto.plugins.digigraph;

import java.math.BigInteger;

/** ein Datenwort, dessen Bits einzeln abgefragt werden */
public class DigitalDataWord {
    private final BigInteger wert;

    /**
     * testBit reads a negative value in two's complement, so its high bits test as set.
     */
    public DigitalDataWord(BigInteger wert) { this.wert = wert; }

    /** Bit nr (0 = niederwertigstes Bit) */
    public boolean getBit(int nr) { return wert.testBit(nr); }
}
