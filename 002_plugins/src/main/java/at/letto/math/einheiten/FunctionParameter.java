package at.letto.math.einheiten;

/** A parameter of a function with the unit its values have, e.g. t in s. */
public class FunctionParameter {

    private final String name;

    private final Einheit einheit;

    public FunctionParameter(String name, Einheit einheit) {
        this.name = name;
        // A null unit becomes EINS, so getEinheit never returns null.
        this.einheit = einheit == null ? Einheit.EINS : einheit;
    }

    public String getName() { return name; }

    public Einheit getEinheit() { return einheit; }

    @Override
    public String toString() { return name + "[" + einheit + "]"; }
}
