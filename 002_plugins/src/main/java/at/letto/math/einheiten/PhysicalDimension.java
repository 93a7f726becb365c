package at.letto.math.einheiten;

/** A physical quantity with its usual formula symbol and its SI unit, e.g. U, Spannung, V. */
public class PhysicalDimension {

    private final String formelZeichen;

    private final String name;

    private final Einheit grundEinheit;

    /**
     * Values are kept as given; nothing is checked or defaulted.
     */
    public PhysicalDimension(String formelZeichen, String name, Einheit grundEinheit) {
        this.formelZeichen = formelZeichen;
        this.name = name;
        this.grundEinheit = grundEinheit;
    }

    public String getFormelZeichen() { return formelZeichen; }

    public Einheit getGrundEinheit() { return grundEinheit; }

    @Override
    public String toString() { return formelZeichen + " (" + name + ") [" + grundEinheit + "]"; }
}
