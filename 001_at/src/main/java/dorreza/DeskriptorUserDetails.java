package dorreza;

import daten.database.Deskriptor;

import java.util.LinkedHashMap;
import java.util.List;

/** Deskriptor mit seinen Lehrinhalten (nach Id) für Export und Benutzeransicht */
public class DeskriptorUserDetails {
    private final Deskriptor deskriptor;
    private final boolean negativ;
    /**
     * Keyed by Lehrinhalt id; insertion order is kept for output.
     */
    private final LinkedHashMap<Integer, LehrinhaltUserDetails> lehrinhalte = new LinkedHashMap<>();

    /** negativ, wenn der Deskriptor in negDeskr enthalten ist */
    public DeskriptorUserDetails(Deskriptor deskriptor, List<Deskriptor> negDeskr) {
        this.deskriptor = deskriptor;
        // Uses Deskriptor.equals; negDeskr must not be null.
        this.negativ = negDeskr.contains(deskriptor);
    }

    public Deskriptor getDeskriptor() { return deskriptor; }

    public boolean isNegativ() { return negativ; }

    public LinkedHashMap<Integer, LehrinhaltUserDetails> getLehrinhalte() { return lehrinhalte; }
}
